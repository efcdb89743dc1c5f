/*
 * Reports how a mark-all command finished: when the command completes, it shows a short toast
 * naming the mode the command was built with, then asks the board fragment to reload its list.
 */
package com.velvelor.breezeptt;

import android.widget.Toast;

import com.velvelor.breezeptt.command.MarkAllReadCommand;
import com.velvelor.breezeptt.command.PttCommand;
import com.velvelor.breezeptt.ansi.ToastUtil;

class MarkAllReadCallback extends PttCommand.CommandListener {
	final MarkAllReadCommand readStateManager;
	final BoardViewActivityFragment fragment;
	MarkAllReadCallback(BoardViewActivityFragment fragment, MarkAllReadCommand markAllReadCommand) {
		this.fragment = fragment;
		this.readStateManager = markAllReadCommand;
	}

	@Override
	public void onCompleted(Object result)
	{
		// Any mode other than ALL_READ is reported as unread.
		if (readStateManager.getOption() == MarkAllReadCommand.MarkReadMode.ALL_READ)
			ToastUtil.show(fragment.getActivity(), "已設定所有文章已讀", Toast.LENGTH_SHORT);
		else
			ToastUtil.show(fragment.getActivity(), "已設定所有文章未讀", Toast.LENGTH_SHORT);

		fragment.refreshBoard();
	}
};
