/*
 * A serializable holder for one file path string.
 */
package com.obvalin.teatalk.conversation;

import java.io.Serializable;

public class TransferDescriptor implements Serializable {

    public String filePath;
}
