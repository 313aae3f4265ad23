/*
 * Holds a named binary payload with its MIME type. The type starts as an empty string and the data
 * as null until set. The class is Serializable, so the byte array travels with it.
 */
package shop.model;

import java.io.Serializable;

public class Attachment implements Serializable {

    private String name;
    private String mimeType="";
    private byte[] data=null;

    public byte[] getData() {
        return data;
    }

    public String getName() {
        return name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
