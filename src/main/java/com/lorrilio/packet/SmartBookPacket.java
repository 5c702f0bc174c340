/*
 * Holds the serializable PConnectClient record, a plain set of public fields describing a client's
 * project version, code, checksums and Android version, which is passed to ServerService's version
 * methods.
 */
package com.lorrilio.packet;

import java.io.Serializable;

public class SmartBookPacket
{
    public static class PConnectClient implements Serializable
    {
        public static final long serialVersionUID = 1129658988245462001L;
        
        public int VERSION_PROJECT;
        public String KODE_PROJECT;
        public String CHECKSUM_PROJECT;
        public String CHECKSUM_UPDATING;
        
        public int ANDROID_BUILD_VERSION;
        public int ANDROID_MAJOR_VERSION;
        public int ANDROID_MINOR_VERSION;
        public int ANDROID_PATCH_VERSION;
    }
}
