package com.huawei.security.upload.util;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 定时删除标识
 */
public class TimedDeletionFlag {
	/** 定时任务判定是否开启定时删除标记 */
	private final AtomicBoolean timedDeletionFlag = new AtomicBoolean(false);

	/**
	 * 获取定时删除标识
	 *
	 * @return 是否已设置
	 */
	public boolean isStartTimed() {
		// Backed by an AtomicBoolean, so a value set on one thread is seen by others. It starts as
		// false.
		return timedDeletionFlag.get();
	}

	/**
	 * 设置定时删除标识
	 *
	 * @param flag 是否已设置
	 */
	public void setStarted(boolean flag) {
		timedDeletionFlag.set(flag);
	}
}
