package com.eyespyfx.sfx100;

public class RTSPUrl {

    public void setPort(int port) {
    }
}
