package com.talravik.sineemobile.Utils;

/**
 * 数字输入状态封装成类
 */
public class InPutVavleState {

    String number;          //输入标号
    byte state;             //输入状态

    /**
     * 构造函数
     * @param number 输入标号
     * @param state 输入状态
     */
    InPutVavleState(String number, byte state){

        // The constructor is package-private, so only classes in this package create these
        // objects.
        this.number = number;
        this.state = state;
    }

    public String getNumber() {
        return number;
    }

    public byte getState() {
        return state;
    }
}
