/*
 * Turns comma-separated push messages into Android notifications. notify() splits a message and
 * lets notifyapp() try the typed four-field formats first. Otherwise it picks title, text, sound
 * and click tag by field count, and most paths end in notification(), which posts with the message
 * id as notification id. A click sends a NOTIFICATION_CLICK broadcast carrying the tag as the
 * msgtype extra. notifyAgain() and notifyAppPause() post reminder and risk notifications directly,
 * and the two-field order path also starts or stops a repeating ring from a background thread.
 */
package com.th.msgpush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;
import android.widget.RemoteViews;

import com.th.peiwang.R;
import com.th.utils.Constants;
import com.th.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.util.Random;

import org.apache.cordova.device.Device;

public class Notifier {

    private Context context;

    /**
     * Fetched once in the constructor and used by every method that posts.
     */
    private NotificationManager notificationManager;
    private final static Random random = new Random(System.currentTimeMillis());

    public Notifier(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Posts one notification under the id parsed from notificationId; posting again with the same
     * id replaces the earlier one. An empty title becomes the app name. ringid -1 gives default
     * sound and vibration, and any other value is used as a raw resource id inside an
     * android.resource URI. With a null or empty msgtype the click intent gets neither action nor
     * extra.
     */
    public void notification(String title,String msg,String msgtype,String notificationId, int ringid) {
        LogUtils.writeFile("响铃："+"[title:"+title+",msg:"+msg+",msgtype:"+msgtype+",ringid:"+ringid+"]");
        Bitmap btm = BitmapFactory.decodeResource(this.context.getResources(), R.mipmap.icon);
        if(title == null || title.length() == 0) {
            title = Constants.APP_NAME;
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this.context)
                        .setSmallIcon(R.mipmap.icon)
                        .setContentTitle(title)
                        .setContentText(msg);
        mBuilder.setTicker(Constants.APP_NAME);
        mBuilder.setLargeIcon(btm);
        mBuilder.setAutoCancel(true);
        if(ringid==-1) mBuilder.setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE);
        else{
        	Uri sound = Uri.parse("android.resource://"+context.getPackageName()+"/"+ringid); 
        	mBuilder.setSound(sound); 
        }

        Intent resultIntent = new Intent();
        if(msgtype!=null&&msgtype.length()>0) {
            resultIntent.setAction("NOTIFICATION_CLICK");
            resultIntent.putExtra("msgtype", msgtype);
        }

        // Extras are not part of PendingIntent identity, so the notification id is the request code:
        // each notification keeps its own PendingIntent and its tap delivers its own msgtype.
        PendingIntent resultPendingIntent =
                PendingIntent.getBroadcast(
                        this.context,
                        new BigInteger(notificationId).intValue(),
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        // intValue() keeps only the low 32 bits, so "4294967297" becomes id 1, the same as "1"; a
        // non-numeric id throws NumberFormatException before anything is posted.
        BigInteger bi = new BigInteger(notificationId);//String to BigInteger  
        this.notificationManager.notify( bi.intValue() , mBuilder.build());
    }
    /**
     * Same as the five-argument form with ringid -1, so default sound and vibration.
     */
    public void notification(String title, String msg, String msgtype, String notificationId) {
    	notification(title,msg,msgtype,notificationId,-1);
    }
    
    /**
     * Appends the text, with no separator added, to ring.txt in a fixed directory, creating the
     * directory and file when missing; it does nothing unless external storage is mounted, and any
     * exception is only logged.
     */
    private void writeFile(String cut) {
		try {
			String fileName="ring.txt";
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				String path="/sdcard/peiwang/crash/";
				File ffile = new File(path);
	            if(!ffile.exists()){
	            	ffile.mkdirs();
	            }
				File file = new File(ffile, fileName);
				if (!file.exists()) {
					file.createNewFile();
				}

				FileOutputStream fos;
				fos = new FileOutputStream(file.getAbsolutePath(), true);
				fos.write(cut.getBytes());
				fos.close();
			}
		} catch (Exception e) {
			Log.e("peiwang", "an error occured while writing file...", e);
		}
	}
    
    /**
     * Handles only four-field messages whose last field names the event type, and returns true for
     * seven of the types below, false otherwise. array[2] holds Base64 text and array[1] usually
     * an order number. array[0] is rewritten in place by FaultUtil.webToApp, so the caller's array
     * sees the new value; it feeds the title lookup and serves as click tag.
     */
    public boolean notifyapp(String[] array,String messageId) {
		if (array == null || array.length < 1) return false;
		if(array.length==4){
			String text="";
			if(array[2]!=null&&array.length>0){
				// Decoded with the platform default charset; the first five event types below
				// replace this text with their own label, each with its own ring resource.
				text = new String(Base64.decode(array[2].getBytes(), Base64.DEFAULT));
			}
			array[0]=FaultUtil.webToApp(array[0]);
			String title = FaultUtil.getFaultName(array[0]);
			if(array[array.length-1].equals("mergeAuditPass")){
				text="合单审核通过";
				notification(title,text,array[0],messageId,R.raw.hdshytg);
				return true;
			}else if(array[array.length-1].equals("mergeAuditFailed")){
				text="合单审核不通过";
				notification(title,text,array[0],messageId,R.raw.hdshbtg);
				return true;
			}else if(array[array.length-1].equals("dispatch")){
				text="工单转派："+array[1];
				notification(title,text,array[0],messageId,R.raw.zpgdll);
				return true;
			}else if(array[array.length-1].equals("arrivalTimeout")){
				text="到达现场即将超时："+array[1];
				notification(title,text,array[0],messageId,R.raw.ddxccs);
				return true;
			}else if(array[array.length-1].equals("returnApp")){
				text="工单退回："+array[1];
				notification(title,text,array[0],messageId,R.raw.gdth);
				return true;
			}else if(array[array.length-1].equals("pwsbjc")){
				if(text.length()>0) {
					notification("",text,array[0],messageId);
				}
				return true;
			}else if(array[array.length-1].equals("notice")){
				if(text.length()>0) {
					notification(title,text,array[0],messageId);
				}
				return true;
			}else if(array[array.length-1].equals("PowerSendApp")){
				if(text.length()>0) {
					notification(title,text,array[0],messageId);
				}
			}
		}
		return false;
	}
    
    /**
     * Duplicate suppression state: time and text of the last message that got through.
     */
    private long lastNotifyTime=0;
    private String lastmsg=null;
    public void notify(String messageId, String msg) {
    	// A message is dropped only when it repeats the last one within 1000 ms; the same text 400
    	// ms later is dropped, while a different text, or the same text 1000 ms later, passes.
    	if(((System.currentTimeMillis()-lastNotifyTime)>=1000)||(!msg.equals(lastmsg))){
    		lastNotifyTime=System.currentTimeMillis();
    		lastmsg=msg;
    		Log.d("Notifier", "notify()...");
    		// Spaces become '+' before splitting; '+' belongs to the Base64 alphabet used by
    		// several fields decoded below.
    		msg = msg.replaceAll(" ","+");
    		String[] array = msg.split(",");
    		LogUtils.writeFile("接收到消息："+msg);
    		// For four-field messages notifyapp() has already rewritten array[0] in place, so
    		// later branches see the converted value; only when it returns false does the field
    		// count choose a format, and a one-field message matches none.
    		boolean notifyed = notifyapp(array,messageId);
    		if(notifyed==false){
    			if (array.length == 6) {
    				// Six fields: array[5] selects either a chat message from the command centre
    				// or an unlock result; any other value posts nothing.
    				if ("gis".equals(array[5])) {
    					String title = "消息互动";
    					String text = "";
    					if (array[3].equals("0")) {// 0(文字消息),1(语音消息),2(图片),3(视频)
    						text = array[2];
    						// Base64 UTF-8 decode; on failure the raw field is kept. A type other
    						// than 0 to 3 leaves the text empty, so only the prefix is shown.
    						try {
    							byte[] msgbase64bytes = Base64.decode(text,
    									Base64.DEFAULT);
    							text = new String(msgbase64bytes, "UTF-8");
    						} catch (Exception e) {
    						}
    					}
    					if (array[3].equals("1")) {
    						text = "[语音]";
    					}
    					if (array[3].equals("2")) {
    						text = "[图片]";
    					}
    					if (array[3].equals("3")) {
    						text = "[视频]";
    					}
    					text = "指挥中心:" + text;
    					notification(title, text, "chatmsg#" + array[4], messageId);
    				} else if ("unlock".equals(array[5])) {
    					// Without a device uuid nothing is posted. array[2] and array[3] are
    					// compared with it; when both match the second text wins, and when neither
    					// matches nothing is posted. The empty msgtype gives a click intent with
    					// no action.
    					if (Device.uuid != null) {
    						String mac_self = Device.uuid;// 备注:此处为自己的mac
    						String title = Constants.APP_NAME;
    						String text = "";
    						if (array[2].equals(mac_self)) {// 被申请解锁成功或失败
    							String temp = "失败";
    							if ("1".equals(array[4])) {
    								temp = "成功";
    							}
    							temp = "被申请解锁" + temp;
    							text = "工单编号:" + array[0] + temp;
    						}
    						if (array[3].equals(mac_self)) {// 申请解锁成功或失败
    							String temp = "失败";
    							if ("1".equals(array[4])) {
    								temp = "成功";
    							}
    							temp = "申请解锁" + temp;
    							text = "工单编号:" + array[0] + temp;
    						}
    						if (text.length() != 0) {
    							title = FaultUtil.getFaultName(array[1]);
    							notification(title, text, "", messageId);
    						}
    					}
    				}
    			} else if (array.length == 5) {
    				RemoteViews remoteView = new RemoteViews(
    						this.context.getPackageName(), R.layout.layout_nitification);
    				String msgId = array[0];
    				// Shown only when someone other than this device (array[2]) accepted the
    				// order; with no uuid yet the acceptor cannot be this device.
    				if (msgId.equals("accept")) {// 被其他人接单提醒，自己不提醒
    					String mac = Device.uuid;
    					if (!array[2].equals(mac)) {
    						String title = FaultUtil.getFaultName(array[1]);
    						String subTitle = array[3];
    						String text = "(已被接单)工单编号:" + subTitle;
    						notification(title, text, array[1], messageId);
    					}
    				}
    			} else if(array.length == 4||array.length==3){
    				// Supervised order: fixed title, order number from array[0], and the tag dbgd
    				// as click msgtype.
    				if (array.length == 4 && array[3].equals("dbgd")) {
    					String title = "督办工单";
    					String subtitle = "工单编号：" + array[0];
    					msg = subtitle;
    					String msgtype = array[3];
    					notification(title, msg, msgtype, messageId);
    				}else if(array.length == 3&&array[2].equals("xszdqd")){
    					String title = "自动签到成功";
    					String subtitle = array[1];
						try {
							byte[] msgbase64bytes = Base64.decode(subtitle,Base64.DEFAULT);
							subtitle = new String(msgbase64bytes, "UTF-8");
							msg = subtitle;
							String msgtype = "xsrw";
	    					notification(title, msg, msgtype, messageId,R.raw.xszdqd);
						} catch (Exception e) {}
					}else {
						// Grab-order status: array[0] is the order number and array[1] the fault
						// type used for the title and, except for auditing (tag audit), as click
						// tag. An unknown status in array[2] (three fields) or array[3] (four
						// fields) returns without posting.
						String title = FaultUtil.getFaultName(array[1]);
						String subtitle = "";
						msg=array[0];
						String msgtype=array[1];
						if(array.length==3){
							if (array[2].equals("qd_auditing")) {
								subtitle = "(请求审核)工单编号:";
								msg = subtitle + msg;
								msgtype="audit";
							}else if (array[2].equals("qd_recesheeting")) {
								subtitle = "(开始抢单)工单编号:";
								msg = subtitle + msg;
							} else if (array[2].equals("qd_recesheeted")) {
								subtitle = "(已被抢单)工单编号:";
								msg = subtitle + msg;
							} else if (array[2].equals("qd_backsheeted")) {	
								subtitle = "(抢单退回)工单编号:";
								msg = subtitle + msg;
							} else if (array[2].equals("qd_checking")) {
								subtitle = "(请求验收)工单编号:";
								msg = subtitle + msg;
							}else if(array[2].equals("how_time_not_arrival")){
								subtitle="(十五分钟后超时)工单编号:";
								msg = subtitle + msg;
							} else {//不识别的消息随便消失
								return;
							}
						}else if (array.length == 4) {			
							if (array[3].equals("qd_audited")) {
								// A result other than success or failed leaves the label empty, so
								// the text is just "工单编号:" plus the number.
								if (array[2].equals("success")) {
									subtitle = "(审核通过)";
								} else if (array[2].equals("failed")) {
									subtitle = "(审核不通过)";
								}
								msg = subtitle + "工单编号:" + msg;
							} else if (array[3].equals("qd_checked")) {
								if (array[2].equals("success")) {
									subtitle = "(验收合格)";
								} else if (array[2].equals("failed")) {
									subtitle = "(验收不合格)";
								}
								msg = subtitle + "工单编号:" + msg;
							} else {//不识别的消息随便消失
								return;
							}
						}
						notification(title, msg, msgtype, messageId);
					}
    			} else if (array.length == 2) {
    				// Two fields: order number and fault type; an empty fault name falls back to
    				// the app name.
    				String title = FaultUtil.getFaultName(array[1]);
    				if(title.length()==0) {
    					title = Constants.APP_NAME;
    				}
    				Log.d("Notifier", "msg=="+msg);
    				Bitmap btm = BitmapFactory.decodeResource(this.context.getResources(), R.mipmap.icon);
    				String appno=array[0];
    				String[] appnos=appno.split("__");
    				boolean isback=false;
    				// An order number that "__" splits into exactly two parts posts nothing here;
    				// "A123__x" is skipped while "A123" is posted.
    				if(appnos.length==2){
    					String reason=appnos[0]+"(退回)";
    				} else {
    					NotificationCompat.Builder mBuilder =
    							new NotificationCompat.Builder(this.context)
    						.setSmallIcon(R.mipmap.icon)
    						.setContentTitle(title)
    						.setContentText("工单编号:"+appno);
    					mBuilder.setTicker(Constants.APP_NAME);
    					mBuilder.setLargeIcon(btm);
    					mBuilder.setAutoCancel(true);
    					// The fault type picks a ring resource; -1 means none, so default sound
    					// and vibration apply.
    					int ring=FaultUtil.getFaultRing(array[1]);
    					if(isback){
    						Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.gdth);
    						mBuilder.setSound(sound);
    					}else if (ring != -1) {
    						Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + ring);
    						mBuilder.setSound(sound);
    					} else {
    						mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
    					}
    					LogUtils.writeFile("响铃："+"[title:"+title+",msg:工单编号："+appno+",msgtype:"+array[1]+",ringid:"+ring+"]");
    					Intent resultIntent = new Intent();
    					resultIntent.setAction("NOTIFICATION_CLICK");
    					if(isback){
    						resultIntent.putExtra("msgtype", array[1] + "##");
    					}else{
    						resultIntent.putExtra("msgtype",array[1]);
    					}
    					// As in notification(), the message id is both request code and
    					// notification id, so each order keeps its own click extra.
    					PendingIntent resultPendingIntent = PendingIntent
    							.getBroadcast(this.context, new BigInteger(messageId).intValue(), resultIntent,
    									PendingIntent.FLAG_UPDATE_CURRENT);
    					mBuilder.setContentIntent(resultPendingIntent);
    					BigInteger bi = new BigInteger(messageId);// String to BigInteger
    					this.notificationManager.notify(bi.intValue(), mBuilder.build());
    					// After posting, a background thread fetches a wait count and reduces it
    					// with NotificationAgain.handleResult. When ringing is enabled (isRing
    					// "1") it starts the shared MyRing for a non-zero result and stops it for
    					// "0"; a null result changes nothing.
    					new Thread(new Runnable() {
    						@Override
    						public void run() {
    							String waitCountReply = MyReceiver.getWaitCount();
    							String sResult = NotificationAgain.handleResult(waitCountReply,
    									NotificationAgain.BZMENUS, NotificationAgain.DLTYPES);
    							if(sResult != null && !"0".equals(sResult)) {
    								if(NotificationAgain.isRing.equals("1")) {
    									MyRing myRing = MyRing.getInstance(Notifier.this.context);
    									try {
    										myRing.startRing();
    									} catch (Exception e) {
    										e.printStackTrace();
    									}
    								}
    							} else if("0".equals(sResult)) {//结果为0时停止播放铃声
    								if(NotificationAgain.isRing.equals("1")) {
    									MyRing myRing = MyRing.getInstance(Notifier.this.context);
    									try {
    										myRing.stopRing();
    									} catch (Exception e) {
    										e.printStackTrace();
    									}
    								}
    							}
    						}
    					}).start();
    				}
    			} 
    		}
    	}
    }
    
    /**
     * An empty title gets a fixed reminder text, ringId follows the same -1 rule as
     * notification(), and the click tag is always notificationAgain. Every reminder uses request
     * code 0, so all share one PendingIntent whose extra is identical each time; the notification
     * id still comes from messageId.
     */
    public  void notifyAgain(String messageId, String msg,int ringId,String title) {
    	if(title == null || title.length() == 0) {
    		title = "温馨提醒(请及时处理)";
    	}
    	Bitmap btm = BitmapFactory.decodeResource(this.context.getResources(), R.mipmap.icon);
    	NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this.context)
                        .setSmallIcon(R.mipmap.icon)
                        .setContentTitle(title)
                        .setContentText(msg);
        mBuilder.setTicker(Constants.APP_NAME);
        mBuilder.setLargeIcon(btm);
        mBuilder.setAutoCancel(true);
        if(ringId == -1) mBuilder.setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE);
        else{
        	Uri sound = Uri.parse("android.resource://"+context.getPackageName()+"/"+ringId); 
        	mBuilder.setSound(sound); 
        }
    	
        Intent resultIntent = new Intent();
        resultIntent.setAction("NOTIFICATION_CLICK");
        resultIntent.putExtra("msgtype","notificationAgain");
        
        PendingIntent resultPendingIntent =
                PendingIntent.getBroadcast(
                        this.context,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
    	  mBuilder.setContentIntent(resultPendingIntent);
          BigInteger bi = new BigInteger(messageId);//String to BigInteger  
          this.notificationManager.notify( bi.intValue() , mBuilder.build());
	}
    
    //风险暂停提醒
    public void notifyAppPause(String messageId, String msg) {
    	// Each comma-separated part of msg becomes one line of the expanded inbox view; there is
    	// no content text, and only the default sound plays, without vibration.
    	NotificationCompat.InboxStyle inBoxStyle = new NotificationCompat.InboxStyle();
    	String[] value = msg.split(",");
    	for (String text : value) {
    		inBoxStyle.addLine(text);
		}
    	String title = "风险提示";
    	Bitmap btm = BitmapFactory.decodeResource(this.context.getResources(), R.mipmap.icon);
    	NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this.context)
                        .setSmallIcon(R.mipmap.icon)
                        .setContentTitle(title)
                        .setStyle(inBoxStyle);
        mBuilder.setTicker("风险提示");
        mBuilder.setLargeIcon(btm);
        mBuilder.setAutoCancel(true);
        mBuilder.setDefaults(Notification.DEFAULT_SOUND);
    	Intent resultIntent = new Intent();
        resultIntent.setAction("NOTIFICATION_CLICK");
        // Same action, tag and request code 0 as notifyAgain(), so both kinds of notification
        // share one PendingIntent.
        resultIntent.putExtra("msgtype","notificationAgain");
        
        PendingIntent resultPendingIntent =
                PendingIntent.getBroadcast(
                        this.context,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
    	  mBuilder.setContentIntent(resultPendingIntent);
	      BigInteger bi = new BigInteger(messageId);//String to BigInteger  
	      this.notificationManager.notify( bi.intValue() , mBuilder.build());
	}
    
    public interface ClickListener {
        void clickCallBack(String data);
    }

}
