/*
 * Keeps a counter, a token and a token name in one static instance shared across the process.
 * getInstance creates it on first use, while setThisInstance always builds a replacement with the
 * given values, so references taken earlier keep pointing at the old object.
 */
package com.lorrotro.lorrotro.lib;

public class LifecycleStateSaver {

    private long counter;
    private String token;
    private String tokenName;
    private static LifecycleStateSaver thisInstance;

    private LifecycleStateSaver() {
        // Starts at 31000 with an empty token; tokenName stays null until set.
        this.counter = 31000;
        this.token = "";
    }

    public void incrementCounter() {
        // Steps by 1000 each call, so 31000 becomes 32000; decrementCounter undoes one step.
        this.counter = this.counter + 1000;
    }

    public void decrementCounter() {
        this.counter = this.counter - 1000;
    }

    public long getCounter() {
        return counter;
    }

    public void setCounter(long counter) {
        this.counter = counter;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public void setTokenName(String tokenName) {
        this.tokenName = tokenName;
    }

    public String getTokenName() {
        return this.tokenName;
    }

    public static LifecycleStateSaver setThisInstance(long counter,String token, String tokenName) {
        thisInstance = null;
        thisInstance = new LifecycleStateSaver();
        thisInstance.setCounter(counter);
        thisInstance.setToken(token);
        thisInstance.setTokenName(tokenName);
        return thisInstance;
    }

    public static LifecycleStateSaver getInstance() {
        if (null == thisInstance) {
            thisInstance = new LifecycleStateSaver();
        }
        return thisInstance;
    }
}
