package com.obtania.forummaoyt.meet.base.retrofit.bean;

/**
 * 请求基类
 *
 */
public class Request {  }
