package com.obvalin.teatalk.conversation;

import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessageParser;
import com.dalnetix.message.PageEntry;
import com.dalnetix.message.Payload;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a list of PageEntry items. serialize writes each item as a body of one CinMessage, and
 * parse rebuilds the list from those bodies. totalCount and pageSize are public fields that
 * serialize does not write.
 */
public class TransferBundle extends Payload {
    public int totalCount;
    public int pageSize;

    // 附件
    private List<PageEntry> items = null;

    /**
     * 从自定义的请求中生成字节数组
     */
    @Override
    public byte[] serialize() {
        // A null list produces null; an empty list produces a message with no bodies.
        if (getItems() != null) {
            final CinMessage root = new CinMessage((byte)1);
            for (PageEntry fe : getItems()) {
                root.addBody(fe.toMessage());
            }
            return root.toBytes();
        }
        return null;
    }

    /**
     * 从字节数组生成请求
     */
    @Override
    public void parse(byte[] data) {
        if (data != null) {
            // parse replaces any earlier list instead of adding to it; null data keeps the
            // existing list.
            items = new ArrayList<PageEntry>();
            for (BodyMessage bmore : CinMessageParser.parse(data).getBodies()) {
                PageEntry fe = new PageEntry();
                fe.updateFromMessage(bmore);
                getItems().add(fe);
            }
        }
    }

    public int getItemCount() {
        // A null list counts as zero items.
        return getItems() == null ? 0:getItems().size();
    }

    public List<PageEntry> getItems() {
        return items;
    }

    public void setItems(List<PageEntry> items) {
        this.items = items;
    }

    public PageEntry getItem(int index) {
        // Throws if items is null or the index is out of range.
        return items.get(index);
    }

    public void addItem(PageEntry pageEntry) {
        // The list is created on the first add, so addItem works on a new bundle.
        if (items == null) {
            items = new ArrayList<PageEntry>();
        }

        items.add(pageEntry);
    }
}
