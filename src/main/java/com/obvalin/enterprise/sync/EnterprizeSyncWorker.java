/*
 * Keeps a local copy of the current user's enterprise directory in step with the server and
 * reports enterprise results to the main side through CoreService.sendToMain. The directory holds
 * company, department and employee rows (row types 1, 2 and 3). Requests go out through a
 * ProtocolHandler owned by each worker, and replies come back as ProtocolCallback methods on that
 * same instance. A download sends the stored address-book version; the reply either rebuilds both
 * stores (wholeFlag) or applies per-row insert, upsert or remove operations, then stores the new
 * version. A static gate lets one download run at a time, and a per-worker fetcher then requests
 * employee profiles one by one. The enterprise id, version and added flag live in the alt
 * preference store, which all instances share.
 */
package com.obvalin.enterprise.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Bundle;
import android.util.Log;

import com.dalnetix.broker.handler.ProtocolHandler;
import com.dalnetix.cache.CinUtils;
import com.dalnetix.cintransaction.Transaction;
import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.cintransaction.cinmessage.CinParameter;
import com.android.api.pinyin.PinyinConverter;
import com.obvalin.enterprise.addin.database.EnterpriseDao;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalk.audiovideo.LocaleManager;
import com.obvalin.teatalk.preferences.UserPreferences;
import com.obvalin.teatalkavsdk.service.guagua.CoreService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EnterprizeSyncWorker implements ProtocolHandler.ProtocolCallback {
    /**
     * Bound in the constructor with this worker as the callback, so replies to anything sent
     * through it arrive on this same instance.
     */
    private ProtocolHandler cinSender;

    private static long defaultId = 0x22b8;

    // Runs one enterprise download at a time; a request made while one runs is queued once.
    private static class DownloadGate {
        /**
         * Set when start is called during a running download; because it is a flag and not a
         * count, several such calls collapse into one pending rerun.
         */
        private boolean queued = false;

        /**
         * True from the moment a download request is sent until finish is called from its success
         * or failure reply.
         */
        private boolean running = false;

        /**
         * Example: start sends download A; two more starts while A runs only set queued; A's
         * finish launches one download B; B's finish then just clears running, since nothing is
         * queued.
         */
        public synchronized void start() {
            if (running) {
                queued = true;
            } else {
                running = true;
                queued = false;

                // A fresh worker is created so that the reply reaches the callbacks of the worker
                // whose ProtocolHandler sent the request; the send happens while the gate's lock
                // is held.
                EnterprizeSyncWorker worker = new EnterprizeSyncWorker();
                worker.downloadEnterprizeSafe();
            }
        }

        /**
         * Each started download has to reach finish, from either onCounter or onInt; until it
         * does, every further start only sets queued.
         */
        public synchronized void finish() {
            running = false;

            if (queued) {
                // Running is set again before the queued download is launched, so a start arriving
                // in the meantime queues instead of sending a second request.
                running = true;
                queued = false;

                EnterprizeSyncWorker worker = new EnterprizeSyncWorker();
                worker.downloadEnterprizeSafe();
            }
        }
    }

    /**
     * Set by doBindEmail just before a bind request and read by the bind success callback, so a
     * second bind before the reply overwrites it.
     */
    private String pendingEmail;

    /**
     * Static so all worker instances share one gate, even though each download runs on its own new
     * worker.
     */
    private static DownloadGate downloadGate = new DownloadGate();

    /**
     * Created lazily on the first profile request and set back to null once its queue empties or a
     * profile fetch fails, which also discards its record of urgent ids.
     */
    private ProfileFetcher profileFetcher;

    public EnterprizeSyncWorker() {
        cinSender = new ProtocolHandler();
        cinSender.init(CoreContext.getInstance().listener, this);
        // Only logged; construction continues without an active user.
        if (CoreContext.getInstance().activeUser == null) {
            logMessage("----- cinclient null");
        }
    }

    /**
     * Method bytes 0x71 to 0x74 are handled inside this worker and never sent; any other message
     * is forwarded to the server, so it has to be a CinPacket for the cast to succeed.
     */
    public void dispatchMessage(CinMessage message) {
        if (message.isMethod((byte) 0x71)) {
            logMessage("sendMessage 113");
            doDownloadEnterprize();
        } else if (message.isMethod((byte) 0x73)) {
            logMessage("sendMessage 115");
            doRestoreEnterprize();
        } else if (message.isMethod((byte) 0x72)) {
            logMessage("sendMessage 114");
            runTest();
        } else if (message.isMethod((byte) 0x74)) {
            logMessage("sendMessage 116");
            // Header 2 carries the id of the employee whose profile is fetched ahead of the queued
            // ones.
            doDownloadProfile(message.getHeader((byte) 2).getLong());
        } else {
            logMessage("sendMessage ");
            cinSender.sendRequest((CinPacket) message);
        }
    }

    /**
     * Only tag 0 with action "change" has an effect; values must then hold the action string, a
     * Long id and an email string at indexes 0 to 2. Other actions and tags are only logged.
     */
    public void onChangedNotify(byte tag, List<Object> values) {
        if (tag == 0) {
            String action = (String) values.get(0);
            if (action.equals("change")) {
                Long eid = (Long) values.get(1);
                String email = (String) values.get(2);
                logMessage("onRecvChangedEnterprizeNotify " + action + "  " + eid + " " + email);
                // The email is only logged; the id alone drives the update.
                onEnterprizeChanged(eid.longValue());
            } else {
                logMessage("onRecvChangedEnterprizeNotify " + action);
            }
        } else {
            logMessage("onRecvChangedEnterprizeNotify emp");
        }
    }

    /**
     * Id 0 wipes the local directory, the stored id and the added flag. A nonzero id starts a
     * download only while the added flag is not 1; later nonzero ids do nothing until a zero id
     * clears the flag.
     */
    public void onEnterprizeChanged(long enterpriseId) {
        logMessage("onEnterprizeChanged " + enterpriseId);
        if (enterpriseId == 0) {
            removeEnterprize();
            removeEid();
            clearEnterprizeAdded();
            // Sent after all three clears, so the main side sees an already empty state.
            CoreService.sendToMain("NOTIFY_ENTERPRIZE_NOTIFY", 0x100002);
        } else {
            if (!isEnterprizeAdded()) {
                // The flag is set before the download starts, so a repeated notification arriving
                // during the download does not start another one.
                markEnterprizeAdded();
                CoreService.sendToMain("NOTIFY_ENTERPRIZE_NOTIFY", 0x100000);
                doDownloadEnterprize();
            }
        }
    }

    /**
     * Simulates a change to enterprise id 1, taking the first-time download path when the added
     * flag is not set.
     */
    void runTest() {
        logMessage("doTest ");
        onEnterprizeChanged(1);
    }

    /**
     * Takes the lookup result straight into a bind request; an enterpriseId of 0 selects the
     * create branch in doBindEmail.
     */
    @Override
    public void onRequestTimed(Transaction transaction, String email, String deptName,
            long enterpriseId) {
        logMessage("onQueryEmailOk " + email + " " + deptName + " " + enterpriseId);
        doBindEmail(email, enterpriseId, deptName);
    }

    @Override
    public void onRequestDetail(Transaction transaction, String email, int errorCode,
            String errorMessage) {
        // Lookup failures and bind failures reach the main side through the same failure
        // notification.
        logMessage("onQueryEmailFailed " + email + " " + errorCode);
        sendBindEmailFailure(errorCode, errorMessage);
    }

    @Override
    public void onRequest(Transaction transaction) {
        // Reports success with the value saved in pendingEmail by the last doBindEmail: the
        // email's domain when creating, the given department name when joining.
        logMessage("onBindEmailOK ");
        Bundle resultData = new Bundle();
        resultData
                .putString("content", pendingEmail);
        CoreService.sendToMain("NOTIFY_ENTERPRIZE_BIND_EMAIL", 0x100003, resultData);
    }

    @Override
    public void onRequestCode(Transaction transaction, int errorCode, String errorMessage) {
        logMessage("onBindEmailFailed " + errorCode);
        sendBindEmailFailure(errorCode, errorMessage);
    }

    /**
     * Reply to a download. With wholeFlag, rows are collected into a full list for the local store
     * and a brief list for the in-memory store and written in bulk after the loop; otherwise each
     * row's operation is applied at once inside the parse methods. friendList gathers employee ids
     * whose profiles are requested afterwards.
     */
    @Override
    public void onCounter(long version, boolean wholeFlag,
            ArrayList<BodyMessage> bodies) {
        logMessage("onDownloadEnterprizeOk " + wholeFlag + "  " + bodies.size());
        ArrayList<ContentValues> fullList = new ArrayList<ContentValues>();
        ArrayList<ContentValues> briefList = new ArrayList<ContentValues>();
        ArrayList<Long> friendList = new ArrayList<Long>();

        ContentResolver resolver = CoreContext.getInstance().getContext()
                .getContentResolver();

        // A whole download replaces everything, so both stores are emptied before parsing; the
        // company row is inserted directly during the loop, after this truncation.
        if (wholeFlag) {
            EnterpriseDao.truncateMem(resolver);
            EnterpriseDao.truncateLocal(resolver);
        }

        for (BodyMessage body : bodies) {
            CinMessage message = CinUtils.decodeMessage(body);
            // Type 1 carries the company headers, types 2 and 3 a list of department or employee
            // bodies; other types are skipped.
            switch (message.getType()) {
                case 1:
                    parseCompanyInfo(resolver, message, wholeFlag);
                    break;

                case 2:
                    parseDepts(fullList, briefList, resolver, message.getBodies(),
                            wholeFlag);
                    break;

                case 3:
                    parseEmployees(fullList, briefList, friendList, resolver, message.getBodies(),
                            wholeFlag);
                    break;
            }
        }

        if (wholeFlag) {
            // The unassigned-department row goes to index 0 of both lists, ahead of all parsed
            // rows.
            ContentValues root = EnterpriseDao.appendUnassignedDept();

            briefList.add(0, root);
            fullList.add(0, root);
            EnterpriseDao.bulkInsertMem(resolver,
                    (ContentValues[]) briefList.toArray(new ContentValues[briefList.size()]));
            // Letter rows are added after the memory bulk insert; the version is stored and the
            // main side notified before the local bulk insert, so the local write is the last
            // step.
            EnterpriseDao.appendLetterRows();
            logMessage("onDownloadEnterprizeOk bultInsert " + briefList.size());

            setEnterprizeVersion(version);
            CoreService.sendToMain("NOTIFY_ENTERPRIZE_DOWNLOADED", 0x100003);

            EnterpriseDao.bulkInsertLocal(resolver,
                    (ContentValues[]) fullList.toArray(new ContentValues[fullList.size()]));
        } else {
            // Incremental rows were already written during parsing, so only the version and the
            // notification remain.
            setEnterprizeVersion(version);
            CoreService.sendToMain("NOTIFY_ENTERPRIZE_DOWNLOADED", 0x100003);
        }

        // Whole downloads queue every employee; incremental ones queue employees touched by
        // operations 1 and 2.
        if (!friendList.isEmpty()) {
            downloadProfiles(friendList);
        }

        // Released last, so a queued download starts only after this reply's writes and version
        // update.
        downloadGate.finish();
    }

    /**
     * Writes the company row and stores its id (header 22) as the enterprise id; storing the id
     * also broadcasts it to the main side.
     */
    void parseCompanyInfo(ContentResolver resolver, CinMessage message,
            boolean whole) {
        logMessage("parseCompanyInfor ");
        String name = message.getHeader((byte) 23).getString();

        long id = message.getHeader((byte) 22).getLong();

        saveCompanyName(id, name, whole);

        setEnterprizeId(id);

        if (id != getEnterprizeId()) {
            logMessage("invalid eid");
        }
    }

    /**
     * Header 22 is the department id, 23 the name and 18 the parent id; in an incremental reply
     * the first byte of header 19 selects insert (1), insert-or-update (2) or remove (3).
     */
    void parseDepts(ArrayList<ContentValues> fullList, ArrayList<ContentValues> briefList,
            ContentResolver resolver, ArrayList<BodyMessage> bodies,
            boolean whole) {
        logMessage("parseDeptsInfor " + whole + " " + bodies.size());
        for (BodyMessage body : bodies) {
            CinMessage message = CinUtils.decodeMessage(body);

            long id = message.getHeader((byte) 22).getLong();
            String name = readStringField(message, (byte) 23);
            long parentId = message.getHeader((byte) 18).getLong();

            if (whole) {
                // Department rows use row type 2 with no email, nick or phone, and the same pinyin
                // goes into both the full and the brief row.
                String pinyin = PinyinConverter.getInstance().convert(name);
                fullList.add(EnterpriseDao.buildFullValues(id, null, name, pinyin, null, null, null, parentId,
                        (short) 2));

                briefList.add(EnterpriseDao.buildBriefValues(id, null, name, pinyin, null, parentId,
                        (short) 2));
                logMessage("parseDeptsInfor add  " + id + " " + name + " " + parentId);
            } else {
                byte operation = message.getHeader((byte) 19)
                        .getValue()[0];

                operDeptToDB(resolver, operation, id, name, parentId);
            }
        }
    }

    /**
     * Employees are built like departments, with row type 3 plus email (header 11), nick (25) and
     * phone (7), all read through readStringField so a missing header gives null.
     */
    void parseEmployees(ArrayList<ContentValues> fullList, ArrayList<ContentValues> briefList,
            ArrayList<Long> friendList, ContentResolver resolver,
            ArrayList<BodyMessage> bodies, boolean whole) {
        logMessage("parseEmployeesInfor " + whole + " " + bodies.size());
        for (BodyMessage body : bodies) {
            CinMessage message = CinUtils.decodeMessage(body);
            long id = message.getHeader((byte) 22).getLong();
            String name = readStringField(message, (byte) 23);
            String nick = readStringField(message, (byte) 25);
            String email = readStringField(message, (byte) 11);
            String phoneNum = readStringField(message, (byte) 7);

            // An empty or missing name falls back to the nick, so name "" with nick "abc" is
            // stored, and turned into pinyin, as "abc".
            if (name == null || name.length() == 0) {
                name = nick;
            }

            CinParameter parentParam = message.getHeader((byte) 18);

            // A missing parent header gives parent 0 instead of failing.
            long parentId = parentParam != null ? parentParam.getLong() : 0;

            if (whole) {
                String pinyin = PinyinConverter.getInstance().convert(name);
                fullList.add(EnterpriseDao.buildFullValues(id, email, name, pinyin, nick, phoneNum, null, parentId,
                        (short) 3));

                briefList.add(EnterpriseDao.buildBriefValues(id, email, name, pinyin, null, parentId,
                        (short) 3));

                // Every employee of a whole download has its profile requested once parsing is
                // done.
                friendList.add(new Long(id));
                logMessage("parseEmployeesInfor add " + id + " " + name + " " + nick + " " + phoneNum + " " + parentId);
            } else {
                byte operation = message.getHeader((byte) 19)
                        .getValue()[0];
                operEmployeeToDB(resolver, friendList, operation, id, name, nick, email, phoneNum, parentId);
            }
        }
    }

    /**
     * Operation 1 inserts into both stores without checking for an existing row; 2 inserts when
     * the id is absent and updates otherwise; 3 removes by id. Any other operation byte changes
     * nothing.
     */
    void operEmployeeToDB(ContentResolver resolver, ArrayList<Long> friendList, byte operation,
            long id, String name, String nick, String email,
            String phoneNumber, long parentId) {
        logMessage("OperEmployeeToDB " + operation + " id: " + id + " " + name + " " + nick + " " + email + " " + phoneNumber + " pid:" + parentId);
        switch (operation) {
            case 1: {
                // Pinyin comes from the name after the caller's nick fallback.
                String pinyin = PinyinConverter.getInstance().convert(name);

                EnterpriseDao.insertLocal(resolver, EnterpriseDao.buildFullValues(id, email, name, pinyin, nick,
                        phoneNumber, null, parentId,
                        (short) 3));

                EnterpriseDao.insertMem(resolver, EnterpriseDao.buildBriefValues(id, email, name, pinyin, null,
                        parentId, (short) 3));

                friendList.add(new Long(id));
            }
                break;

            case 2: {
                // The existence check lets operation 2 handle rows the local copy has not seen
                // yet.
                if (!EnterpriseDao.isIdExist(resolver, id)) {
                    String pinyin = PinyinConverter.getInstance().convert(name);

                    EnterpriseDao.insertLocal(resolver, EnterpriseDao.buildFullValues(id, email, name, pinyin, nick,
                            phoneNumber, null, parentId, (short) 3));

                    EnterpriseDao.insertMem(resolver, EnterpriseDao.buildBriefValues(id, email, name, pinyin, null,
                            parentId, (short) 3));

                    friendList.add(new Long(id));
                } else {
                    EnterpriseDao.updateRow(resolver, id, email, name,
                            PinyinConverter.getInstance().convert(name),
                            nick, phoneNumber, null, parentId,
                            (short) 3);
                }

                friendList.add(new Long(id));
            }
                break;

            case 3:
                // Removal is by id only; the row type is not passed.
                EnterpriseDao.removeById(resolver, id);
                break;
        }
    }

    /**
     * Uses the same operation codes as operEmployeeToDB, but no id is queued for a profile fetch.
     */
    void operDeptToDB(ContentResolver resolver, byte operation, long id,
            String name, long parentId) {
        logMessage("OperDeptToDB " + operation + " id: " + id + " " + name + " pid:" + parentId);
        switch (operation) {
            case 1: {
                String pinyin = PinyinConverter.getInstance().convert(name);

                EnterpriseDao.insertMem(resolver, EnterpriseDao.buildBriefValues(id, null, name, pinyin, null,
                        parentId, (short) 2));
                EnterpriseDao.insertLocal(resolver, EnterpriseDao.buildFullValues(id, null, name, pinyin, null,
                        null, null, parentId, (short) 2));
            }
                break;

            case 2:
                if (!EnterpriseDao.isIdExist(resolver, id)) {
                    String pinyin = PinyinConverter.getInstance().convert(
                            name);

                    EnterpriseDao.insertMem(resolver, EnterpriseDao.buildBriefValues(id, null, name, pinyin,
                            null, parentId, (short) 2));

                    EnterpriseDao.insertLocal(resolver, EnterpriseDao.buildFullValues(id, null, name, pinyin,
                            null, null, null, parentId,
                            (short) 2));
                } else {
                    // The update passes null for email, nick and phone, matching the full row
                    // built on insert.
                    EnterpriseDao.updateRow(resolver, id, null, name,
                            PinyinConverter.getInstance().convert(name), null,
                            null, null, parentId,
                            (short) 2);
                }

                break;

            case 3:
                EnterpriseDao.removeById(resolver, id);
                break;
        }
    }

    /**
     * Failure reply to a download: notifies with 0x100004 and releases the gate. The stored
     * version is left unchanged, so the next attempt asks for the same range again.
     */
    @Override
    public void onInt(int errorCode) {
        logMessage("onDownloadEnterprizeFailed " + errorCode);
        CoreService.sendToMain("NOTIFY_ENTERPRIZE_DOWNLOADED", 0x100004);
        downloadGate.finish();
    }

    void removeEnterprize() {
        logMessage("removeEnterprize ");
        ContentResolver resolver = CoreContext.getInstance().getContext()
                .getContentResolver();
        // Resetting the version to 0 makes the next download ask for the whole enterprise instead
        // of changes.
        setEnterprizeVersion(0);
        EnterpriseDao.truncateAll(resolver);
        CoreService.sendToMain("NOTIFY_ENTERPRIZE_DOWNLOADED", 0x100003);
    }

    /**
     * Stores id 0 and broadcasts it through notifyEnterprizeIdChanged.
     */
    void removeEid() {
        logMessage("removeEID ");
        UserPreferences prefs = CoreContext.getInstance().getDataProvider()
                .getAltStore();
        prefs.setEnterpriseId(0);
        notifyEnterprizeIdChanged(0);
    }

    /**
     * Reads the stored enterprise id; 0 is treated throughout as no enterprise.
     */
    long getEnterprizeId() {
        UserPreferences prefs = CoreContext.getInstance().getDataProvider()
                .getAltStore();
        long eid = prefs.getEnterpriseId();
        logMessage("getEID " + eid);
        return eid;
    }

    /**
     * Each stored id is paired with an ID_CHANGED broadcast carrying that same id.
     */
    void setEnterprizeId(long eid) {
        logMessage("setEID " + eid);
        UserPreferences prefs = CoreContext.getInstance().getDataProvider()
                .getAltStore();
        prefs.setEnterpriseId(eid);
        notifyEnterprizeIdChanged(eid);
    }

    /**
     * A whole download inserts one brief-form row (type 1, parent 0, no pinyin) into both stores;
     * an incremental one updates the existing row's name by id.
     */
    void saveCompanyName(long id, String name, boolean whole) {
        logMessage("setCompanyName " + id + "  " + name + " " + whole);
        if (whole) {
            ContentValues detail = EnterpriseDao.buildBriefValues(id, null, name, null, null, 0, (short) 1);

            EnterpriseDao.insertMem(CoreContext.getInstance().getContext()
                    .getContentResolver(), detail);

            EnterpriseDao.insertLocal(CoreContext.getInstance().getContext()
                    .getContentResolver(), detail);
        } else {
            EnterpriseDao.updateRow(CoreContext.getInstance().getContext()
                    .getContentResolver(), id, null, name, null, null, null,
                    null, 0,
                    (short) 1);
        }
    }

    /**
     * Sent with code 0x100001 and the id under ENTERPRIZE_ID.
     */
    void notifyEnterprizeIdChanged(long id) {
        logMessage("notifyEIDChanged " + id);
        Bundle resultData = new Bundle();
        resultData.putLong("ENTERPRIZE_ID", id);

        CoreService.sendToMain("NOTIFY_ENTERPRIZE_ID_CHANGED", 0x100001, resultData);
    }

    /**
     * Successful delete: clears the stores, the added flag and the id, then reports 0x100003.
     * removeEnterprize sends its own DOWNLOADED notification before this DELETE one.
     */
    @Override
    public void onEmpty() {
        logMessage("onDelEmailOK ");
        removeEnterprize();
        clearEnterprizeAdded();
        removeEid();
        CoreService.sendToMain("NOTIFY_ENTERPRIZE_DELETE", 0x100003);
    }

    /**
     * Delete failure: the bundle carries the error code as an int and the message as a string.
     */
    @Override
    public void onIntText(int errorCode,
            String errorMessage) {
        logMessage("onDelEmailFailed " + errorCode);
        Bundle resultData = new Bundle();
        resultData.putInt("ENTERPRIZE_ERR_CODE", errorCode);
        resultData.putString(
                "ENTERPRIZE_ERR_DESCRIPTION", errorMessage);

        CoreService.sendToMain("NOTIFY_ENTERPRIZE_DELETE", 0x100004, resultData);
    }

    /**
     * Only the two flags are forwarded; the description is only logged.
     */
    @Override
    public void onFlags(boolean isCreator, boolean isLastOne, String description) {
        logMessage("onQueryDelEMailOK " + isCreator + "  " + isLastOne + "  " + description);

        Bundle resultData = new Bundle();
        resultData.putBoolean("ENTERPRIZE_IS_ADMIN", isCreator);
        resultData.putBoolean("ENTERPRIZE_IS_LAST_ONE", isLastOne);

        CoreService.sendToMain("NOTIFY_ENTERPRIZE_QUERY_FOR_DELETE", 0x100003, resultData);
    }

    @Override
    public void onLevel(int errorCode) {
        logMessage("onQueryDelEMailFailed " + errorCode);
        CoreService.sendToMain("NOTIFY_ENTERPRIZE_QUERY_FOR_DELETE", 0x100004);
    }

    /**
     * The new department's id is passed under the key ENTERPRIZE_ID.
     */
    @Override
    public void onLong(long deptId) {
        logMessage("onAddDeptOK " + deptId);
        Bundle resultData = new Bundle();
        resultData.putLong("ENTERPRIZE_ID", deptId);

        CoreService.sendToMain("NOTIFY_ENTERPRIZE_ADD_DEPT", 0x100003, resultData);
    }

    /**
     * Error code and message stay in the log; only the failure code reaches the main side.
     */
    @Override
    public void onLevelLabel(int errorCode, String errorMessage) {
        logMessage("onAddDeptFailed " + errorCode);
        CoreService.sendToMain("NOTIFY_ENTERPRIZE_ADD_DEPT", 0x100004);
    }

    @Override
    public void onReset() {
        logMessage("onJoinDeptOK ");
        CoreService.sendToMain("NOTIFY_ENTERPRIZE_JOIN_DEPT", 0x100003);
    }

    @Override
    public void onSwitch(int errorCode,
            String errorMessage) {
        logMessage("onJoinDeptFailed " + errorCode);
        CoreService.sendToMain("NOTIFY_ENTERPRIZE_JOIN_DEPT", 0x100004);
    }

    /**
     * A positive answer marks the user as added. A download starts only if there is no stored id
     * or no stored version yet, so a user with both already set gets no download here.
     */
    @Override
    public void onEnabled(boolean isAdd) {
        logMessage("onQueryInDetp " + isAdd);

        if (isAdd) {
            markEnterprizeAdded();
        }

        if (isAdd && (getEnterprizeId() == 0L || getEnterprizeVersion() == 0L)) {
            CoreService.sendToMain("NOTIFY_ENTERPRIZE_NOTIFY", 0x100000);
            doDownloadEnterprize();
        }
    }

    /**
     * Only the stored value 1 counts as added; 0 or any other value does not.
     */
    public boolean isEnterprizeAdded() {
        UserPreferences prefs = CoreContext.getInstance().getDataProvider().getAltStore();
        logMessage("getEnterprizeAddedToken " + prefs.getEnterpriseAdded());
        return prefs.getEnterpriseAdded() == 1L;
    }

    public void markEnterprizeAdded() {
        logMessage("setEnterprizeAddedToken ");
        CoreContext.getInstance().getDataProvider().getAltStore().setEnterpriseAdded(1L);
    }

    private void clearEnterprizeAdded() {
        logMessage("removeEnterprizeAddedToken ");
        CoreContext.getInstance().getDataProvider().getAltStore().setEnterpriseAdded(0L);
    }

    /**
     * Unlike the delete failure, the error code goes in as a string, so receivers have to read it
     * with getString.
     */
    public void sendBindEmailFailure(int errorCode, String errorMessage) {
        logMessage("sendFailedNotification " + errorCode);
        Bundle resultData = new Bundle();
        resultData
                .putString("ENTERPRIZE_ERR_DESCRIPTION", errorMessage);
        resultData.putString("ENTERPRIZE_ERR_CODE", Integer.toString(errorCode));

        CoreService.sendToMain("NOTIFY_ENTERPRIZE_BIND_EMAIL", 0x100004, resultData);
    }

    /**
     * An enterpriseId of 0 sends a create request, otherwise a join request. Both use header 13
     * value 3 and send the email (25), the enterprise id (22), the active user's mobile number
     * (11) and the locale code (26).
     */
    void doBindEmail(String email, long enterpriseId, String deptName) {
        logMessage("doBindEmail " + email + "  " + enterpriseId + "  " + deptName);

        String myName = CoreContext.getInstance().activeUser.mobileNum;

        if (enterpriseId == 0L) // create case
        {
            int index = email.lastIndexOf('@');
            String realDeptName = index >= 0 ? email.substring(index + 1) : email;
            pendingEmail = realDeptName;

            CinPacket packet = new CinPacket(
                    (byte) 64);
            packet.addHeader(new CinParameter((byte) 13,
                    (byte) 3));

            packet
                    .addHeader(new CinParameter((byte) 25,
                            email));

            packet.addHeader(new CinParameter((byte) 22,
                    enterpriseId));

            packet.addHeader(new CinParameter((byte) 23,
                    realDeptName));

            packet
                    .addHeader(new CinParameter((byte) 11,
                            myName));

            packet.addHeader(new CinParameter((byte) 26,
                    getLocaleCode()));

            packet.addHeader(new CinParameter((byte) 10,
                    "create"));

            cinSender.sendRequest(packet);
        } else {
            // join an existing enterprise
            String locale = getLocaleCode();
            // When joining, the department name from the lookup is kept for the success
            // notification, and header 23 is sent empty.
            pendingEmail = deptName;
            CinPacket packet = new CinPacket(
                    (byte) 64);

            packet.addHeader(new CinParameter((byte) 13,
                    (byte) 3));

            packet.addHeader(new CinParameter((byte) 26,
                    locale));

            packet
                    .addHeader(new CinParameter((byte) 25,
                            email));

            packet.addHeader(new CinParameter((byte) 22,
                    enterpriseId));

            packet
                    .addHeader(new CinParameter((byte) 11,
                            myName));
            packet.addHeader(new CinParameter((byte) 10,
                    "add"));
            packet.addHeader(new CinParameter((byte) 23,
                    ""));

            cinSender.sendRequest(packet);
        }
    }

    /**
     * Goes through the shared gate, so the request may be queued instead of sent now.
     */
    void doDownloadEnterprize() {
        logMessage("doDownloadEnterprize ");
        downloadGate.start();
    }

    /**
     * Called only by DownloadGate, which has already marked itself running; the reply must reach
     * onCounter or onInt to release it.
     */
    void downloadEnterprizeSafe() {
        long version = getEnterprizeVersion();

        CinPacket packet = new CinPacket(
                (byte) 64);

        packet.addHeader(new CinParameter((byte) 13, (byte) 80));

        // Header 21 carries the stored version, 0 included for a whole download.
        packet.addHeader(new CinParameter((byte) 21, version));

        // version 0 requests the whole enterprise, otherwise only the changes
        if (version == 0) {
            packet.addHeader(new CinParameter((byte) 10, (byte) 1));

            logMessage("doDownloadEnterprizeSafe all");
        } else {
            packet.addHeader(new CinParameter((byte) 10, (byte) 0));

            logMessage("doDownloadEnterprizeSafe increase");
        }

        cinSender.sendRequest(packet);
    }

    /**
     * The address-book version stored by the last successful download; 0 after removeEnterprize or
     * before any download.
     */
    long getEnterprizeVersion() {
        UserPreferences prefs = CoreContext.getInstance().getDataProvider().getAltStore();
        long version = prefs.getEnterpriseAddrbookVersion();
        logMessage("getEnterprizeVersion " + version);
        return version;
    }

    void setEnterprizeVersion(long version) {
        logMessage("setEnterprizeVersion " + version);
        CoreContext.getInstance().getDataProvider().getAltStore().setEnterpriseAddrbookVersion(version);
    }

    /**
     * Only asks EnterpriseDao to restore from the local store; nothing is downloaded.
     */
    void doRestoreEnterprize() {
        logMessage("DBMemProvider doResotreEnterprize ");
        ContentResolver resolver = CoreContext.getInstance().getContext()
                .getContentResolver();

        EnterpriseDao.restoreFromLocal(resolver);
    }

    /**
     * Returns null for a null message or a missing header, so optional text fields do not throw;
     * callers must handle the null.
     */
    String readStringField(CinMessage message, byte fieldId) {
        String result = null;
        if (message != null) {
            CinParameter param = message.getHeader(fieldId);
            if (param != null) {
                result = param.getString();
            }
        }
        return result;
    }

    /**
     * Lazily creates the fetcher and hands it the ids; it is synchronized on the worker, like the
     * profile callbacks that set the fetcher back to null.
     */
    private synchronized void downloadProfiles(ArrayList<Long> ids) {
        logMessage("downloadProfiles " + ids.size());
        if (profileFetcher == null) {
            profileFetcher = new ProfileFetcher();
        }

        profileFetcher.startFetching(ids);
    }

    // Requests employee profiles one at a time; urgent ids are moved to the front.
    private class ProfileFetcher {
        /**
         * Ids still to fetch; requests always go for the head, and each reply removes its own id
         * before the next head is requested.
         */
        ArrayList<Long> pendingIds;

        /**
         * Ids asked for through doDownloadProfile; a reply for one of these also gets its own
         * PROFILE_FETCHED broadcast, after which the id is removed.
         */
        ArrayList<Long> fetchedIds;

        /**
         * True while a request is outstanding; cleared only when a reply leaves the queue empty.
         */
        boolean running;

        /**
         * Time of the last PROFILE_CHANGED notice, which notifyUi uses to throttle.
         */
        long lastNotifyTime;

        ProfileFetcher() {
            pendingIds = new ArrayList<Long>();
            fetchedIds = new ArrayList<Long>();
            running = false;
            lastNotifyTime = 0;
        }

        /**
         * With isDone true the id is moved or inserted at the front and recorded for an individual
         * broadcast; with false it is appended only if absent. Example: [5, 7, 9] with 5
         * requested, addWork(true, 9) gives [9, 5, 7]; when 5's reply removes 5, 9 is requested
         * next.
         */
        public synchronized void addWork(boolean isDone, long id) {
            logMessage("CardFetcher addWork " + id + " " + isDone + " " + pendingIds.size());

            int size = pendingIds.size();

            int index = 0;

            // The comparison unboxes each Long, so ids match by value.
            while ((index < size) && (id != pendingIds.get(index))) {
                index++;
            }

            if (index < size) {
                if (isDone) {
                    pendingIds.remove(index);
                    pendingIds.add(0, id);
                }
            } else if (isDone) {
                pendingIds.add(0, id);
            } else {
                pendingIds.add(id);
            }

            // Recorded once even when requested repeatedly, because markFetched skips duplicates.
            if (isDone) {
                markFetched(id);
            }

            // With a request already outstanding this does nothing; the id is picked up when a
            // reply advances the queue.
            startIfIdle();
        }

        private void markFetched(long id) {
            boolean startSearch = true;

            for (Long existingId : fetchedIds) {
                if (existingId == id) {
                    startSearch = false;
                    break;
                }
            }

            if (startSearch) {
                fetchedIds.add(id);
            }
        }

        /**
         * Removes the first match so each urgent id is reported once; returns false when it was
         * never urgent or has already been reported.
         */
        public boolean consumeFetched(long id) {
            boolean found = false;

            int size = fetchedIds.size();

            for (int i = 0; i < size; i++) {
                if (fetchedIds.get(i) == id) {
                    fetchedIds.remove(i);
                    found = true;
                    break;
                }
            }

            return found;
        }

        public synchronized void updateTimestamp() {
            lastNotifyTime = System.currentTimeMillis();
        }

        /**
         * The given list itself becomes the queue, replacing earlier ids, and the throttle clock
         * restarts, so the first progress notice waits 3 seconds.
         */
        public synchronized void startFetching(ArrayList<Long> ids) {
            pendingIds = ids;
            updateTimestamp();
            startIfIdle();
        }

        /**
         * Needs a non-empty queue: addWork adds before calling this, and downloadProfiles is only
         * called with a non-empty list.
         */
        private void startIfIdle() {
            if (!running) {
                logMessage("CardFetcher check_for_start ");
                running = true;
                requestFirstPending();
            }
        }

        private void requestFirstPending() {
            // Header 13 value 81 with the id in header 2; the id stays queued until its reply
            // arrives.
            long id = pendingIds.get(0);
            logMessage("request_first " + id + " waiting " + pendingIds.size());
            CinPacket packet = new CinPacket(
                    (byte) 64);
            packet.addHeader(new CinParameter((byte) 13, (byte) 81));
            packet
                    .addHeader(new CinParameter((byte) 2, id));
            cinSender.sendRequest(packet);
        }

        public synchronized boolean isPendingEmpty() {
            return pendingIds.isEmpty();
        }

        /**
         * Removes the answered id wherever it sits, then requests the new head or, when the queue
         * is empty, clears running and forces a final notice.
         */
        public synchronized void onProfileDone(long id) {
            int size = pendingIds.size();
            for (int i = 0; i < size; i++) {
                if (id == pendingIds.get(i)) {
                    pendingIds.remove(i);
                    break;
                }
            }

            logMessage("onSuc " + id + " waiting " + pendingIds.size());
            if (!pendingIds.isEmpty()) {
                requestFirstPending();
                // Progress notices between replies are throttled.
                notifyUi(false);
            } else {
                running = false;
                notifyUi(true);
            }
        }

        public synchronized void clearPending() {
            logMessage("onClear ");
            pendingIds.clear();
        }

        // Notifies at most every 3 seconds unless forced.
        public void notifyUi(boolean force) {
            // Example: last notice at 1000 ms, an unforced call at 2500 ms gives 1500 < 3000 and
            // sends nothing; a call at 4200 ms sends and moves lastNotifyTime to 4200.
            boolean conditionMatches = force;

            if (!conditionMatches) {
                conditionMatches = (System.currentTimeMillis()
                        - lastNotifyTime) >= 3000L;
            }

            logMessage("notifyUI " + force + " " + conditionMatches);
            if (conditionMatches) {
                updateTimestamp();
                notifyProfileChanged();
            }
        }
    }

    /**
     * Urgent single-profile request from dispatchMessage method 0x74; a newly created fetcher
     * starts with an empty queue, so this id becomes its only entry.
     */
    private synchronized void doDownloadProfile(long id) {
        logMessage("doDownloadProfile " + id);
        if (profileFetcher == null) {
            profileFetcher = new ProfileFetcher();
        }

        profileFetcher.addWork(true, id);
    }

    /**
     * Reply with one profile: fills in defaults, updates the stored row, advances the fetcher, and
     * for an urgent id also broadcasts the profile itself.
     */
    @Override
    public synchronized void onRecord(long id, long parentId,
            String phoneNumber, String name, String nickName,
            String excludedDeptIds, String email, String deptPath,
            byte status) {
        logMessage("onDownloadProfileOK " + id + " " + name + "  " + parentId + " " + deptPath + " " + nickName + " " + excludedDeptIds + " " + status);

        // Parent 0 is stored as parent 1.
        long realParentId = parentId == 0 ? 0x01L : parentId;

        // An empty name becomes null, and then no pinyin is computed.
        String realName = name.length() == 0 ? null : name;

        // Null nick, excluded ids and path become empty strings, so neither the update nor the
        // bundle receives null for them.
        String realNickName = nickName == null ? "" : nickName;

        String realDeptIds = excludedDeptIds == null ? "" : excludedDeptIds;

        String finalDeptPath = deptPath == null ? "" : deptPath;

        String pinyin = realName != null ? PinyinConverter.getInstance().convert(realName) : null;

        EnterpriseDao.updateDetail(CoreContext.getInstance().getContext()
                .getContentResolver(), id, phoneNumber, realName,
                realNickName, realDeptIds, email, finalDeptPath,
                pinyin, realParentId, status);

        if (profileFetcher != null) {
            // The next request is sent before the urgent check, and the fetcher is dropped only
            // once its queue is empty.
            profileFetcher.onProfileDone(id);

            if (profileFetcher.consumeFetched(id)) {
                logMessage("onSuc " + id + " urgeng");

                Bundle resultData = new Bundle();
                resultData.putLong("user_id", id);
                resultData.putString("phone_number", phoneNumber);
                resultData.putString("name", realName);
                resultData.putString("content", realNickName);
                resultData.putString("path", finalDeptPath);
                resultData.putByte("status", status);

                CoreService.sendToMain("NOTIFY_ENTERPRIZE_PROFILE_FETCHED", 0x100003, resultData);
            }

            // Dropping the fetcher also drops any urgent ids not yet answered.
            if (profileFetcher.isPendingEmpty()) {
                profileFetcher = null;
            }
        }
    }

    /**
     * A failed profile fetch reports failure for an urgent id, then clears the queue and discards
     * the fetcher, so no more of the batch is requested until a new batch or urgent request.
     */
    @Override
    public synchronized void onLongIntText(long id, int errorCode,
            String errorMessage) {
        logMessage("onDownloadProfileFailed " + id + " " + errorCode);
        if (profileFetcher != null) {
            boolean shouldNotify = profileFetcher.consumeFetched(id);
            if (shouldNotify) {
                CoreService.sendToMain("NOTIFY_ENTERPRIZE_PROFILE_FETCHED", 0x100004);
            }

            profileFetcher.clearPending();
            profileFetcher = null;
        }
    }

    private void notifyProfileChanged() {
        CoreService.sendToMain("NOTIFY_ENTERPRIZE_PROFILE_CHANGED", 0x100003);
    }

    /**
     * Answers the callback with the active user's id.
     */
    @Override
    public long currentId() {
        long id = CoreContext.getInstance().activeUser.userId;
        return id;
    }

    /**
     * Every message goes to the error log level with an empty tag and a fixed prefix.
     */
    void logMessage(String content) {
        Log.e("", "EnterprizeWorker--> " + content);
    }

    /**
     * Maps the stored language index to a code: "zh_CN" when the language equals that of
     * Locale.CHINA, "en_US" for anything else.
     */
    public static String getLocaleCode() {
        int type = CoreContext.getInstance().getDataProvider().getStore().getLanguageIndex();
        String language = LocaleManager.getInstance().getLanguage2(type);
        String localeStr = language.equals(Locale.CHINA.getLanguage()) ? "zh_CN" : "en_US";

        return localeStr;
    }
}
