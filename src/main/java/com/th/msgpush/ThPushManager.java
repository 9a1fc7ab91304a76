/*
 * Client for a push server over a socket.io connection, plus plain HTTP GET calls for publishing.
 * init creates the socket, registers a handler for each server event and connects;
 * connectByCustomID then logs in, and the subscribe, publish and query methods emit requests.
 * Requests that expect an ack store their listener in a map keyed by a generated messageId, or by
 * customid or topic for the queries, and the matching ack handler looks it up and calls onSuccess
 * or onFailure according to the ack's success field. The socket_connected flag, set on connect and
 * cleared by failure events, gates most emits.
 */
package com.th.msgpush;

import com.th.thpush.MessageListener;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ThPushManager {
    /**
     * Shared by all instances; init and the HTTP publish methods read it at call time, and ThPush
     * overwrites it.
     */
    public static String socketAdress = "http://127.0.0.1:13000";

    private Socket socket;
    /**
     * Set only by the socket event handlers in init; connectByCustomID, subscribe, publish and
     * their variants silently do nothing while it is false.
     */
    private boolean socket_connected = false;
    private String appkey;
    private String bizid; //业务标识
    /**
     * Single login listener, replaced by each connectByCustomID call and invoked by the connack
     * handler.
     */
    private MessageListener connack_cb;
    /**
     * heartbeat_cb, suback_cb, puback_cb and unsuback_cb hold pending listeners keyed by
     * messageId; each ack handler removes the entry it answers, so a listener fires at most once.
     */
    private Map<String, MessageListener> heartbeat_cb = new HashMap<>();
    private Map<String, MessageListener> suback_cb = new HashMap<>();
    private Map<String, MessageListener> puback_cb = new HashMap<>();
    /**
     * Receives every server "message" event and has to be set with setMessageCb before messages
     * arrive.
     */
    private MessageListener message_cb;
    private Map<String, MessageListener> unsuback_cb = new HashMap<>();
    /**
     * The query maps are keyed by customid, or by topic for get_customid_list_cb; their ack
     * handlers use get rather than remove, so entries stay, and a new request for the same key
     * replaces the stored listener.
     */
    private Map<String, MessageListener> get_state_cb = new HashMap<>();
    private Map<String, MessageListener> get_topic_list_cb = new HashMap<>();
    private Map<String, MessageListener> get_presence_topic_list_cb = new HashMap<>();
    private Map<String, MessageListener> get_customid_list_cb = new HashMap<>();

    /**
     * Leaves bizid null; connectByCustomID passes that null into the login payload.
     */
    public ThPushManager(String appkey) {
        this.appkey = appkey;

    }

    public ThPushManager(String appkey, String bizid) {
        this.appkey = appkey;
        this.bizid = bizid;

    }

    // 发布消息，返回服务端响应内容
    public String publish(String sender, String topic, String msg, String bizid) {

        // Only appkey is sent unencoded; every other parameter goes through encode. Example: msg
        // "a&b c" becomes "a%26b+c", so it cannot split into an extra parameter.
        String body = "method=publish&appkey=" + this.appkey + "&bizid=" + encode(bizid) + "&send=" + encode(sender) + "&topic=" + encode(topic) + "&msg=" + encode(msg);
        // A blocking HTTP request made on the calling thread, so on Android it must not run on the
        // main thread.
        return sendGet(socketAdress + "/thpush", body);
    }

    public String publishToCustom(String sender, String toCustom, String msg, String bizid) {

        // Same request shape as publish, with method publish_to_customid and the target in
        // customid instead of topic.
        String body = "method=publish_to_customid&appkey=" + this.appkey + "&bizid=" + encode(bizid) + "&send=" + encode(sender) + "&customid=" + encode(toCustom) + "&msg=" + encode(msg);
        return sendGet(socketAdress + "/thpush", body);
    }

    // 参数值按UTF-8编码，其中的&、=、空格等不会拆开查询串
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // On UnsupportedEncodingException the raw value is sent as it is.
            return value;
        }
    }

    // 消息唯一标识，取当前毫秒数；同一毫秒内再取则顺延，保证不重复
    private long lastMessageId = 0;

    public synchronized String getMessageIdUtil() {
        // Example: two calls within millisecond 1700 give "1700" and then "1701", and a third in
        // that millisecond gives "1702", because an id never falls below the previous one plus
        // one. Being synchronized keeps concurrent callers from getting the same id.
        lastMessageId = Math.max(Calendar.getInstance().getTimeInMillis(), lastMessageId + 1);
        String time = String.valueOf(lastMessageId);

        return time;
    }

    // 发送GET请求，返回响应内容；请求失败返回null
    public static String sendGet(String url, String param) {
        // Starts empty so the loop can append, and the catch replaces it with null.
        String result = "";
        BufferedReader in = null;
        try {
            // param must already be an encoded query string; it is appended after '?' unchanged.
            String urlNameString = url + "?" + param;
            URL realUrl = new URL(urlNameString);
            URLConnection connection = realUrl.openConnection();
            connection.setRequestProperty("accept", "*/*");
            connection.setRequestProperty("connection", "Keep-Alive");
            connection.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            connection.connect();
            connection.getHeaderFields();
            in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            // readLine strips line terminators, so a multi-line body comes back joined without
            // newlines.
            while ((line = in.readLine()) != null) {
                result += line;
            }
        } catch (Exception e) {
            result = null;
            System.out.println("\ufffd\ufffd\ufffd\ufffdGET\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ucce3\ufffd\ufffd" + e);
            e.printStackTrace();
        }
        //使用finally块来关闭输入流
        finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return result;
    }

    /**
     * messageListener hears the connect event as success and each connect_error, disconnect or
     * error as failure, so it can be called many times over the socket's life, always with the
     * event's raw arguments.
     */
    public void init(final MessageListener messageListener) {
        try {
            // A malformed socketAdress throws URISyntaxException here and goes straight to the
            // catch, before any handler is attached.
            socket = IO.socket(socketAdress);
            socket.on("connect", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // This flag gates login, subscribe and publish.
                    socket_connected = true;
                    messageListener.onSuccess(args);
                }
            });
            socket.on("connect_error", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    socket_connected = false;
                    messageListener.onFailure(args);
                }
            });
            socket.on("disconnect", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    socket_connected = false;
                    messageListener.onFailure(args);
                    // After a disconnect the socket is closed, so resuming needs an explicit
                    // connect(), which ThPush.socketConnect makes.
                    socket.disconnect();
                }
            });
            socket.on("error", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    socket_connected = false;
                    messageListener.onFailure(args);
                    try {
                        socket.disconnect();
                    } catch (Exception e) {
                        System.out.print(e.fillInStackTrace());
                    }
                }
            });
            socket.on("connack", new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    // args[0] is cast to the ack's JSON object; an ack without a success field
                    // only prints the JSONException, and no listener is told.
                    JSONObject obj = (JSONObject) args[0];
                    boolean success;
                    try {
                        success = obj.getBoolean("success");
                        if (success) {
                            // connack_cb is set by connectByCustomID before it emits login, so a
                            // connack arrives with a listener only after a login call.
                            connack_cb.onSuccess(args);
                        } else {
                            connack_cb.onFailure(args);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            socket.on("suback", new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    JSONObject obj = (JSONObject) args[0];
                    boolean success;
                    try {
                        success = obj.getBoolean("success");
                        // The ack must echo the messageId that subscribe or subscribePresence
                        // stored; remove both fetches and clears the pending entry, so each id is
                        // answered once.
                        String messageId = obj.getString("messageId");
                        if (success) {
                            suback_cb.remove(messageId).onSuccess(args);
                        } else {
                            suback_cb.remove(messageId).onFailure(args);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            socket.on("puback", new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    JSONObject obj = (JSONObject) args[0];
                    boolean success;
                    try {
                        success = obj.getBoolean("success");
                        // Serves both publish and publishToCustomID, which both store into
                        // puback_cb.
                        String messageId = obj.getString("messageId");
                        if (success) {
                            puback_cb.remove(messageId).onSuccess(args);
                        } else {
                            puback_cb.remove(messageId).onFailure(args);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            socket.on("message", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // Passes the raw event arguments through; no success field is checked here.
                    message_cb.onSuccess(args);
                }
            });


            socket.on("unsuback", new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    JSONObject obj = (JSONObject) args[0];
                    boolean success;
                    try {
                        success = obj.getBoolean("success");
                        // Covers both unsubscribe and unSubscribePresence, which share
                        // unsuback_cb.
                        String messageId = obj.getString("messageId");
                        if (success) {
                            unsuback_cb.remove(messageId).onSuccess(args);
                        } else {
                            unsuback_cb.remove(messageId).onFailure(args);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            socket.on("get_state_ack", new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    JSONObject obj = (JSONObject) args[0];
                    boolean success;
                    try {
                        success = obj.getBoolean("success");
                        // Looked up by the customid echoed back, so the ack must return the same
                        // customid that getState stored.
                        String customid = obj.getString("customid");
                        if (success) {
                            // get leaves the entry in place, so the listener stays registered
                            // after it fires.
                            get_state_cb.get(customid).onSuccess(args);
                        } else {
                            get_state_cb.get(customid).onFailure(args);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            socket.on("get_topic_list_ack", new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    JSONObject obj = (JSONObject) args[0];
                    boolean success;
                    try {
                        success = obj.getBoolean("success");
                        String customid = obj.getString("customid");
                        if (success) {
                            get_topic_list_cb.get(customid).onSuccess(args);
                        } else {
                            get_topic_list_cb.get(customid).onFailure(args);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            socket.on("get_presence_topic_list_ack", new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    JSONObject obj = (JSONObject) args[0];
                    boolean success;
                    try {
                        success = obj.getBoolean("success");
                        String customid = obj.getString("customid");
                        if (success) {
                            get_presence_topic_list_cb.get(customid).onSuccess(args);
                        } else {
                            get_presence_topic_list_cb.get(customid).onFailure(args);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            socket.on("get_customid_list_ack", new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    JSONObject obj = (JSONObject) args[0];
                    boolean success;
                    try {
                        success = obj.getBoolean("success");
                        // Matched by topic rather than customid, mirroring the key getCustomidList
                        // stores under.
                        String topic = obj.getString("topic");
                        if (success) {
                            get_customid_list_cb.get(topic).onSuccess(args);
                        } else {
                            get_customid_list_cb.get(topic).onFailure(args);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });


            socket.on("heartbeat_ack", new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    JSONObject obj = (JSONObject) args[0];
                    boolean success;
                    try {
                        success = obj.getBoolean("success");
                        String messageId = obj.getString("messageId");
                        if (success) {
                            // Each heartbeat has its own messageId, so overlapping heartbeats are
                            // answered separately.
                            heartbeat_cb.remove(messageId).onSuccess(args);
                        } else {
                            heartbeat_cb.remove(messageId).onFailure(args);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Connecting last means every handler above is already attached when the first event
            // fires.
            socket.connect();

        } catch (URISyntaxException e) {
            // Called with no arguments, unlike the event-driven failures, which pass the socket's
            // args.
            messageListener.onFailure();
            e.printStackTrace();
        }
    }

    /**
     * Sends login with customid, appkey and bizid, and the answer reaches messageListener through
     * the connack handler. When the socket is not connected nothing is sent and messageListener is
     * never called.
     */
    public void connectByCustomID(String customID, final MessageListener messageListener) {
        if (this.socket_connected) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("customid", customID);
                obj.put("appkey", this.appkey);
                obj.put("bizid", this.bizid);
                // Stored before the emit so a fast connack finds the listener.
                this.connack_cb = messageListener;
                this.socket.emit("login", obj);
            } catch (JSONException e) {
                messageListener.onFailure();
                e.printStackTrace();
            }

        }
    }

    public void subscribe(String topic, MessageListener messageListener) {
        if (this.socket_connected) {
            // Stored under the id before the emit, so an ack that comes back quickly still finds
            // the listener.
            String messageId = getMessageIdUtil();
            this.suback_cb.put(messageId, messageListener);
            JSONObject obj = new JSONObject();
            try {
                obj.put("topic", topic);
                obj.put("messageId", messageId);
                this.socket.emit("subscribe", obj);
            } catch (JSONException e) {
                messageListener.onFailure();
                e.printStackTrace();
            }
        }
    }

    public void subscribePresence(String topic, MessageListener messageListener) {
        if (this.socket_connected) {
            String messageId = getMessageIdUtil();
            this.suback_cb.put(messageId, messageListener);
            JSONObject obj = new JSONObject();
            try {
                // A presence topic is the plain topic with "/p" appended, e.g. "room1" becomes
                // "room1/p"; the ack still goes through suback_cb.
                obj.put("topic", topic + "/p");
                obj.put("messageId", messageId);
                this.socket.emit("subscribe", obj);
            } catch (JSONException e) {
                messageListener.onFailure();
                e.printStackTrace();
            }
        }
    }

    /**
     * Socket-based publish that reports through puback, unlike the HTTP publish overload, which
     * returns the server's reply instead.
     */
    public void publish(String topic, String message, String bizId, MessageListener messageListener) {
        if (this.socket_connected) {
            String messageId = getMessageIdUtil();
            this.puback_cb.put(messageId, messageListener);
            JSONObject obj = new JSONObject();
            try {
                obj.put("topic", topic);
                obj.put("msg", message);
                obj.put("messageId", messageId);
                obj.put("bizid", bizId);
                this.socket.emit("publish", obj);
            } catch (JSONException e) {
                messageListener.onFailure();
                e.printStackTrace();
            }
        }
    }

    /**
     * Must be called before any "message" event, since that handler calls message_cb directly.
     */
    public void setMessageCb(MessageListener messageListener) {
        this.message_cb = messageListener;
    }

    public void unsubscribe(String topic, MessageListener messageListener) {
        if (this.socket_connected) {
            String messageId = getMessageIdUtil();
            this.unsuback_cb.put(messageId, messageListener);
            JSONObject obj = new JSONObject();
            try {
                obj.put("topic", topic);
                obj.put("messageId", messageId);
                this.socket.emit("unsubscribe", obj);
            } catch (JSONException e) {
                messageListener.onFailure();
                e.printStackTrace();
            }

        }
    }


    public void unSubscribePresence(String topic, MessageListener messageListener) {
        if (this.socket_connected) {
            String messageId = getMessageIdUtil();
            this.unsuback_cb.put(messageId, messageListener);
            JSONObject obj = new JSONObject();
            try {
                // Uses the same "/p" suffix as subscribePresence; the ack is answered through
                // unsuback_cb.
                obj.put("topic", topic + "/p");
                obj.put("messageId", messageId);
                this.socket.emit("unsubscribe", obj);
            } catch (JSONException e) {
                messageListener.onFailure();
                e.printStackTrace();
            }

        }
    }

    /**
     * Targets a customid instead of a topic; ThPush.publishToCustomID forwards here.
     */
    public void publishToCustomID(String customID, String message, String bizId, MessageListener messageListener) {
        if (this.socket_connected) {
            String messageId = getMessageIdUtil();
            this.puback_cb.put(messageId, messageListener);
            JSONObject obj = new JSONObject();
            try {
                obj.put("customid", customID);
                obj.put("msg", message);
                obj.put("messageId", messageId);
                obj.put("bizid", bizId);
                this.socket.emit("publish_to_customid", obj);
            } catch (JSONException e) {
                messageListener.onFailure();
                e.printStackTrace();
            }

        }
    }

    /**
     * Unlike the subscribe and publish methods, this and the other query methods do not check
     * socket_connected and need the socket that init created. A second request for the same
     * customid before its ack replaces the first listener.
     */
    public void getState(String customID, MessageListener messageListener) {
        this.get_state_cb.put(customID, messageListener);
        JSONObject obj = new JSONObject();
        try {
            obj.put("customid", customID);
            this.socket.emit("get_state", obj);
        } catch (JSONException e) {
            messageListener.onFailure();
            e.printStackTrace();
        }
    }

    /**
     * Answered by get_topic_list_ack, matched on the customid it echoes.
     */
    public void getTopicList(String customID, MessageListener messageListener) {
        this.get_topic_list_cb.put(customID, messageListener);
        JSONObject obj = new JSONObject();
        try {
            obj.put("customid", customID);
            this.socket.emit("get_topic_list", obj);
        } catch (JSONException e) {
            messageListener.onFailure();
            e.printStackTrace();
        }
    }

    /**
     * Answered by get_presence_topic_list_ack, matched on the customid it echoes.
     */
    public void getPresenceTopicList(String customID, MessageListener messageListener) {
        this.get_presence_topic_list_cb.put(customID, messageListener);
        JSONObject obj = new JSONObject();
        try {
            obj.put("customid", customID);
            this.socket.emit("get_presence_topic_list", obj);
        } catch (JSONException e) {
            messageListener.onFailure();
            e.printStackTrace();
        }
    }

    /**
     * Keyed by topic; the ack handler finds the listener by the topic field of
     * get_customid_list_ack.
     */
    public void getCustomidList(String topic, MessageListener messageListener) {
        this.get_customid_list_cb.put(topic, messageListener);
        JSONObject obj = new JSONObject();
        try {
            obj.put("topic", topic);
            this.socket.emit("get_customid_list", obj);
        } catch (JSONException e) {
            messageListener.onFailure();
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no socket exists or the socket is already disconnected.
     */
    public void disconnect() {
        if (this.socket != null && this.socket.connected()) {
            this.socket.disconnect();
        }
    }

    /**
     * Returns true only when a socket exists and was not connected, meaning connect was just
     * started; false tells ThPush.socketConnect to run initThPush instead.
     */
    public boolean connect() {
        boolean re = false;
        if (this.socket != null && !(this.socket.connected())) {
            socket.connect();
            re = true;
        }
        return re;
    }

    /**
     * Sends without checking socket_connected, so the socket from init must exist; the listener is
     * stored before the emit and answered by heartbeat_ack.
     */
    public void heartbeat(MessageListener messageListener) {

        JSONObject obj = new JSONObject();
        String messageId = getMessageIdUtil();
        this.heartbeat_cb.put(messageId, messageListener);
        try {
            obj.put("messageId", messageId);
            this.socket.emit("heartbeat", obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
