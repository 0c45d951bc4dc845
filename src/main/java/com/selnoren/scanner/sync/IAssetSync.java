/*
 * Base for per-asset sync steps: sync chooses update or commit, CardSync and GroupSync end commit
 * in next, and the revision fields carry local revisions between callbacks.
 */
package com.selnoren.scanner.sync;

import java.util.Queue;

/**
 * 用于同步服务器上的三种库：名片库，分组库，图片库
 */
public abstract class IAssetSync implements BroadcastAction {

	protected int mGroupRevision;// 记录客户端分组名的版本
	protected int mCardRevision;// 记录客户端名片库的版本

	protected abstract void commit();

	protected abstract void update();

	public abstract void sync(Queue<ResAssetRevision.Asset> assets);

	protected abstract void next();

}
