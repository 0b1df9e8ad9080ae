/*
 * Base class for block-wise downloads that run over a SessionHandler session. startDownload opens
 * the target file, works out a keep-alive interval and sends the session request. onDataReceived
 * appends each buffer, sends a keep-alive every progressInterval buffers, and calls onFinished
 * once the received bytes equal totalSize. Both onFinished and a failed onSessionResult close the
 * stream and unregister the url. Subclasses override these methods to report progress and results.
 */
package com.obvalin.teatalk.transfer;

import com.dalnetix.client.AllStarClient;
import com.dalnetix.broker.handler.SessionHandler;
import com.obvalin.teatalk.application.CoreContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class DownloadTask2 extends SessionHandler implements
        SessionHandler.SessionListener {

    protected String url;

    protected String filePath;

    protected int totalSize;

    /**
     * startDownload sets this to the file's length and uses it as the start offset. After that,
     * onDataReceived uses it to count buffers since the last keep-alive.
     */
    protected int blockIndex = 0;

    protected int bytesReceived = 0;

    protected int blockSize = 8 * 1024;

    protected int progressInterval = 5;

    protected FileOutputStream outputStream;

    public void addListener(AllStarClient listener) {
        this.init(listener, this);
    }

    public void startDownload() {
        // Roughly one eighth of the block count, with a minimum of 1. For 1,000,000 bytes:
        // ceil(1,000,000 / 8192) = 123 blocks, and 123 / 8 = 15. For 0 or 100,000 bytes the result
        // is 0 or 1, which becomes 1.
        progressInterval = (((totalSize + blockSize - 1) / blockSize) / 8);
        if (progressInterval == 0)
            progressInterval = 1;
        // A missing path, for example an unresolved subclass path, is reported as a failure for
        // the url and no request is sent.
        if (null == filePath) {
            onSessionResult(false, url);
            return;
        }
        File file = new File(filePath);
        try {
            outputStream = new FileOutputStream(file);
            blockIndex = (int) file.length();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            onSessionResult(false, url);
            return;
        }

        // When the offset already equals the expected size, the task finishes without contacting
        // the server.
        if (blockIndex == totalSize) {
            onFinished();
        } else {
            sendRequest(buildSession(url, blockIndex, totalSize,
                    blockSize, progressInterval));
        }
    }

    public void onDataReceived(byte[] buffer) {
        try {
            outputStream.write(buffer);
        } catch (IOException e) {
            e.printStackTrace();
            onSessionResult(false, url);
            return;
        }
        bytesReceived += buffer.length;
        blockIndex += 1;
        // After progressInterval buffers, the byte total is reported as a keep-alive and the
        // counter starts over.
        if (blockIndex == progressInterval) {
            sendRequest(buildKeepAlive(url, bytesReceived));
            blockIndex = 0;
        }

        // Completion is detected only when the byte total exactly equals totalSize.
        if (bytesReceived == totalSize) {
            onFinished();
        }
    }

    public void onFinished() {
        closeOutput();
        CoreContext.getInstance().manager.getSessionHandler().removeTask(url);
    }

    private void closeOutput() {
        if (null != outputStream) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            outputStream = null;
        }
    }

    @Override
    public void onSessionResult(boolean success, String token) {
        if (!success) {
            closeOutput();
            CoreContext.getInstance().manager.getSessionHandler().removeTask(token);
        }
    }

    public String getUrl() {
        return url;
    }

    /**
     * Sends a logout for this url. Subclasses call this to end the session.
     */
    public void resume() {
        sendRequest(buildLogout(url));
    }

    @Override
    public void onSessionEnded() {
        if (bytesReceived > 0) {
            onSessionResult(true, url);
        }
    }
}
