package com.tellelin.android.data;

/**
 * Live counts of a people counter
 */
public class AttendanceInfo {

    /**
     * People who came in
     */
    private int in;
    /**
     * People who went out
     */
    private int out;

    /**
     * @return the number of people who came in
     */
    public int getIn() {
        return in;
    }

    /**
     * @return the number of people who went out
     */
    public int getOut() {
        return out;
    }
}
