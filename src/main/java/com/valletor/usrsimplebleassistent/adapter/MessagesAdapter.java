/*
 * RecyclerView adapter over a caller-owned list of Message objects, one TextView row each. The
 * list is held by reference, so the owner appends a Message and then calls notifyLastItem to show
 * the new row. Alignment is set on each bind from the message type.
 */
package com.valletor.usrsimplebleassistent.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valletor.usrsimplebleassistent.R;
import com.valletor.usrsimplebleassistent.bean.Message;

import java.util.List;

/**
 * 消息列表：发送的靠右，接收的靠左。
 */
public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.MessageHolder> {
    private final LayoutInflater inflater;
    /**
     * Shared with the caller, not copied. Changes appear only after a notify call.
     */
    private final List<Message> list;

    public MessagesAdapter(Context context, List<Message> list) {
        this.inflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new MessageHolder(inflater.inflate(R.layout.item_gatt_detail_message, parent, false));
    }

    @Override
    public void onBindViewHolder(MessageHolder holder, int position) {
        Message msg = list.get(position);
        holder.tvMsg.setText(msg.getContent());
        // Set on every bind because holders are recycled. Any type other than SEND aligns to the
        // start.
        holder.tvMsg.setGravity(msg.getType() == Message.MESSAGE_TYPE.SEND ? Gravity.END : Gravity.START);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    // 通知最后一条数据插入
    public void notifyLastItem() {
        // Reports only the last index, which matches appending exactly one item to the end.
        notifyItemInserted(list.size() - 1);
    }

    static class MessageHolder extends RecyclerView.ViewHolder {
        final TextView tvMsg;

        MessageHolder(View itemView) {
            super(itemView);
            tvMsg = itemView.findViewById(R.id.tv_msg);
        }
    }
}
