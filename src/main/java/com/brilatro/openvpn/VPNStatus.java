/*
 * Keeps one shared instance, created on first request, holding an Android Context and a boolean
 * flag that any caller can set and read back.
 */
package com.brilatro.openvpn;

public class VPNStatus {
    private static VPNStatus instance;
    private android.content.Context checkauth;
    private boolean data;


    private VPNStatus() {
    }

    public void setCAuth(android.content.Context checkauth) {
        this.checkauth = checkauth;
    }

    public android.content.Context getCAuth() {
        return this.checkauth;
    }

    public void setData(boolean data) {
         this.data = data;
    }

    public boolean getData() {
        return this.data;
    }

    /**
     * Synchronized so that two threads asking at once still get a single instance.
     */
    public static synchronized VPNStatus getInstance() {
        if (instance == null) {
            instance = new VPNStatus();
        }
        return instance;
    }

}
