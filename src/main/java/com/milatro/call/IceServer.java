package com.milatro.call;

/**
 * A STUN/TURN server from the server's call reply.
 */
public final class IceServer {
    /**
     * uri is the server's address, and the two others are its credentials.
     */
    public final String uri;
    public final String username;
    public final String password;

    public IceServer(String uri, String username, String password) {
        this.uri = uri;
        this.username = username;
        this.password = password;
    }
}
