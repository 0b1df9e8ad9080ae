/*
 * Carries one file-transfer notification: type, key, status, a Payload cause and optional Bundle
 * extras, all set directly.
 */
package com.obvalin.teatalk.model;

import android.os.Bundle;

import com.dalnetix.message.Payload;

public class FileTransferEvent {

    public int type;

    public String key;

    public int status;

    public Payload cause;

    public Bundle extras;

    public FileTransferEvent() {

    }

}
