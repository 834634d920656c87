package com.zentafen.taxi.http;

/**
 * The enum constant names are lower case, so switches must use these exact names.
 */
public enum EnumHttpType{
	dopost, //用于发送Post类型请求
	dopostfile,//用于发送上传文件请求
	dogetfile,//用于下载文件请求
	getfile
}
