package com.eyespyfx.sfx100;

public class RTSPTime {

    public void setRangeType(String rangeType) {
    }

    public void setRangeFrom(String rangeFrom) {
    }
}
