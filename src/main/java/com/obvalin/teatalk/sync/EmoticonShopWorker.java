/*
 * Keeps the local emoticon package table in step with the server through an IdListHandler held in
 * a field. A list acknowledgement stores the version and requests details for the listed package
 * ids, detail batches are upserted, and a full release replaces the whole table and saves that
 * stored version. Order callbacks post their result with code 0 using one shared Bundle.
 */
package com.obvalin.teatalk.sync;

import android.content.ContentResolver;
import android.os.Bundle;

import com.dalnetix.broker.handler.IdListHandler;
import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessageParser;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalk.database.dao.EmoticonPackageDao;
import com.obvalin.teatalk.model.UserInfo2;
import com.obvalin.teatalkavsdk.service.guagua.CoreService;

import java.util.ArrayList;

public class EmoticonShopWorker implements IdListHandler.IdListCallback {

    /**
     * Shared by the four order callbacks, which overwrite KEY on each call; content is written
     * only by the two callbacks that take a message.
     */
    private Bundle resultBundle;
    /**
     * Set by onListAcknowledge and saved by onListRelease, so it holds 0 until an acknowledgement
     * with at least one package arrives.
     */
    private long versionId;
    private IdListHandler session;

    public EmoticonShopWorker() {
        resultBundle = new Bundle();
        session = new IdListHandler();
        session.init(CoreContext.getInstance().listener, this);
    }

    public void handleMessage(CinMessage msg) {
        session.sendRequest((CinPacket) msg);
    }

    @Override
    public void onListAcknowledge(long versionId, ArrayList<BodyMessage> packageIds) {
        // An empty list returns before versionId is stored or any request is sent.
        if (packageIds.isEmpty()) {
            return;
        }
        this.versionId = versionId;
        ArrayList<Long> ids = new ArrayList<Long>();
        for (BodyMessage message : packageIds) {
            byte[] content = message.getValue();
            CinMessage pack = CinMessageParser.parse(content);
            // Each body is parsed as its own message, and its header 1 is read as the package id.
            ids.add(pack.getHeader((byte) 1).getLong());
        }
        handleMessage(IdListHandler.createIdList(ids));

        if (ids != null) {
            ids.clear();
        }
    }

    @Override
    public void onList(ArrayList<BodyMessage> packages) {

        for (BodyMessage message : packages) {
            byte[] content = message.getValue();
            CinMessage pack = CinMessageParser.parse(content);
            UserInfo2 info = new UserInfo2();
            // Only the core fields are read here, and rows are upserted without clearing the
            // table, unlike onListRelease.
            info.readCoreFields(pack);
            EmoticonPackageDao.insertOrUpdate(CoreContext.getInstance().getContext()
                    .getContentResolver(), info);
        }
    }

    @Override
    public void onText(String text) {
    }

    @Override
    public void onTextRelease(String text) {
    }

    @Override
    public void onLabel(String text) {
    }

    @Override
    public void onListRelease(ArrayList<BodyMessage> packages) {
        // The version is saved before the table is rewritten, using whatever onListAcknowledge
        // last stored.
        CoreContext.getInstance().getDataProvider().getStore()
                .setEmoticonListVersion(versionId);
        ContentResolver cr = CoreContext.getInstance().getContext()
                .getContentResolver();
        // All rows are deleted first so packages missing from this release do not remain; a
        // release of zero packages leaves the table empty.
        EmoticonPackageDao.deleteAll(cr);
        for (BodyMessage message : packages) {
            byte[] content = message.getValue();
            CinMessage pack = CinMessageParser.parse(content);
            UserInfo2 info = new UserInfo2();
            info.readFields(pack);
            EmoticonPackageDao.insertOrUpdate(cr, info);
        }
        CoreService.sendToMain("NOTIFY_EMOTICON_SHOP_LIST_CHANGE",
                1048577);
    }

    @Override
    public void onAcknowledge(long packageId) {
        resultBundle.putLong("KEY", packageId);
        CoreService.sendToMain("NOTIFY_EMOTICON_ORDER_COMPLETE_OK", 0,
                resultBundle);
    }

    @Override
    public void onNamedAcknowledge(long packageId, String message) {
        resultBundle.putLong("KEY", packageId);
        resultBundle.putString("content", message);
        CoreService.sendToMain("NOTIFY_EMOTICON_ORDER_COMPLETE_FAILED", 0,
                resultBundle);
    }

    @Override
    public void onRelease(long packageId) {
        resultBundle.putLong("KEY", packageId);
        CoreService.sendToMain("NOTIFY_EMOTICON_CHECK_ORDER_COMPLETE_OK", 0,
                resultBundle);
    }

    @Override
    public void onNamedRelease(long packageId, String message) {
        resultBundle.putLong("KEY", packageId);
        resultBundle.putString("content", message);
        CoreService.sendToMain("NOTIFY_EMOTICON_CHECK_ORDER_COMPLETE_FAILED",
                0, resultBundle);
    }
}
