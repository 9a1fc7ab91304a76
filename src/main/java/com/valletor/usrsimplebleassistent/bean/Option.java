package com.valletor.usrsimplebleassistent.bean;

/**
 * 特征可选操作（读、写、通知、指示）。
 */
public class Option {
}
