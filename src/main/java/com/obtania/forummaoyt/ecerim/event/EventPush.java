package com.obtania.forummaoyt.ecerim.event;

/**
 * Event kinds for video pushes, image uploads and group membership changes.
 */
public enum EventPush {
		PUSHVEDIOSUCESS,
		IMAGE_UPLOAD_SUCESS, // 图片上传完成
		ALTER_GROUP_NAME, // 修改群名
		SET_GROUP_MANAGER, // 设置管理员
		DELTER_FROM_GROUP, // 从群聊中剔除
	    ADD_GROUP_SECESS;  //成功加入群聊
}
