package com.velvelor.breezeptt;

import butterknife.ButterKnife;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;


import com.velvelor.breezeptt.base.PermissionAwareActivity;
import com.velvelor.breezeptt.analytics.FirebaseEvents;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.articleView.ArticleViewActivity;
import com.velvelor.breezeptt.articleView.ThreadFlowActivity;
import com.velvelor.breezeptt.boards.BoardCoverCache;
import com.velvelor.breezeptt.command.CommandQueue;
import com.velvelor.breezeptt.command.EnterBoardCommand;
import com.velvelor.breezeptt.command.GetArticlesListCommand;
import com.velvelor.breezeptt.command.MonitorArticleCommand;
import com.velvelor.breezeptt.command.PttCommand;
import com.velvelor.breezeptt.command.SearchArticlesCommand;
import com.velvelor.breezeptt.model.ArticleIdentifier;
import com.velvelor.breezeptt.model.MonitorArticleItem;
import com.velvelor.breezeptt.model.SearchCriteria;
import com.velvelor.breezeptt.settings.AppPreferences;
import com.velvelor.breezeptt.terminal.Terminal;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.HashMap;
import java.util.List;

public class MonitorArticleActivity extends PermissionAwareActivity {
	RecyclerView recyclerView;
	Toolbar toolbar;
	TextView txtEmpty;

	enum State {
		STOP,
		CHECKING,
		COMPLETED
	};

	public RealmResults<MonitorArticleItem> monitorItems;
	ArticleAdapter adapter;
	private Realm realm;
	boolean editMode = false;
	Menu optionsMenu;

	private State getCheckState(MonitorArticleItem item)
	{
		State state = checkStates.get(buildItemKey(item));
		if (state == null)
			return State.STOP; // default state

		return state;
	}

	private String buildItemKey(MonitorArticleItem item)
	{
		return item.getBoardName() + " " + item.getAID();
	}

	private void resetAll()
	{
		FirebaseEvents.logRefreshFollowedInList();
		for (MonitorArticleItem item : monitorItems)
			setCheckState(item, State.STOP);

		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AnsiTextUtils.applyOrientation(this);
		setContentView(R.layout.activity_article_history);
		ButterKnife.bind(this);
		setSupportActionBar(toolbar);

		setTitle("追蹤文章");
		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		txtEmpty.setText("目前沒有追蹤文章");
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		realm = Realm.getDefaultInstance();
		RealmQuery<MonitorArticleItem> query = realm.where(MonitorArticleItem.class);
		query.equalTo("pttHost", AppPreferences.getInstance().getPttType());

		query.beginGroup(); // (
		query.equalTo("userid", Terminal.getInstance().getUserId());
		query.or(); // OR
		query.equalTo("userid", "");
		query.endGroup(); // )

		query.sort("startMonitorTime", Sort.DESCENDING);
		monitorItems = query.findAll();

		adapter = new ArticleAdapter();
		recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
		recyclerView.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_monitor_articles, menu);
		optionsMenu = menu;

		return true;
	}
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		if (item.getItemId() == R.id.edit)
		{
			setEditMode(!editMode);

			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
		else if (item.getItemId() == R.id.refresh)
		{
			resetAll();
		}
		else if (item.getItemId() == R.id.clear_all)
		{
			new androidx.appcompat.app.AlertDialog.Builder(this)
					.setMessage("確定要刪除所有的追蹤項目嗎?")
					.setTitle("警告")
					.setPositiveButton("確定刪除", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							FirebaseEvents.logDeleteAllFollowedInList();
							realm.executeTransaction(new Realm.Transaction() {
								@Override
								public void execute(Realm realm) {
									int itemCount = adapter.getItemCount();
									monitorItems.deleteAllFromRealm();
									setEditMode(false);
									adapter.notifyItemRangeRemoved(0, itemCount);

									updateMenuState();
								}
							});
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					})
					.show();
		}
		else if (item.getItemId() == android.R.id.home)
		{
			finish();
		}

		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Abort all monitor commands
		CommandQueue.getInstance().abortGroup(PttCommand.CommandGroup.MONITOR);
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		updateMenuState();
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		AnsiTextUtils.applyOrientation(this);

		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (realm != null)
			realm.close();
	}

	private HashMap<String, State> checkStates = new HashMap<String, State>();
	public class ArticleAdapter extends RecyclerView.Adapter<ArticleViewHolder>
	{
		@Override
		public void onBindViewHolder(ArticleViewHolder holder, int position) {
			if (getItemViewType(position) == 1) {
				final MonitorArticleItem item = monitorItems.get(position);
				holder.bind(item);
			}
		}

		@Override
		public int getItemCount() {
			return monitorItems.size();
		}

		@Override
		public int getItemViewType(int position) {
			return 1;
		}

		@Override
		public ArticleViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View view;
			if(viewType == 1) {
				view = getLayoutInflater().inflate(R.layout.monitor_article_item, parent, false);
				return new ArticleViewHolder(view);
			}

			return null;
		}
	}

	class ArticleViewHolder extends RecyclerView.ViewHolder
	{
		private TextView titleView;
		private TextView authorView;
		private ProgressBar progressBar;
		private TextView resultView;
		private ImageView removeButton;
		private TextView threadButton;

		public ArticleViewHolder(View view)
		{
			super(view);
			titleView = view.findViewById(R.id.article_title);
			authorView = view.findViewById(R.id.authorDate);
			progressBar = view.findViewById(R.id.progress);
			resultView = view.findViewById(R.id.txtResult);
			removeButton = view.findViewById(R.id.imgRemove);
			threadButton = view.findViewById(R.id.btnThread);
		}

		public void bind(final MonitorArticleItem item)
		{
			SpannableStringBuilder titleStr =
					AnsiTextUtils.makeBracketedTag(BoardCoverCache.getBoardName(item.getBoardName()))
							.append(new SpannableStringBuilder(" " + item.getSubject()));

			authorView.setText(item.getAuthor());
			titleView.setText(titleStr);

			if (getCheckState(item) == State.STOP) {
				checkThread(item); // Note: this may change "getCheckState"
			}

			if (editMode) {
				progressBar.setVisibility(View.INVISIBLE);
				resultView.setVisibility(View.INVISIBLE);
				removeButton.setVisibility(View.VISIBLE);
				removeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FirebaseEvents.logDeleteFollowedInList();

						realm.executeTransaction(new Realm.Transaction() {
							@Override
							public void execute(Realm realm) {
								int oldPosition = getAdapterPosition();
								item.deleteFromRealm();

								adapter.notifyItemRemoved(oldPosition);

								updateMenuState();
							}
						});
					}
				});
			}
			else
			{
				removeButton.setVisibility(View.INVISIBLE);
				if (getCheckState(item) == State.CHECKING) {
					progressBar.setVisibility(View.VISIBLE);
					resultView.setVisibility(View.INVISIBLE);
				} else {
					progressBar.setVisibility(View.INVISIBLE);
					resultView.setVisibility(View.VISIBLE);

					if (item.hasUpdate())
					{
						resultView.setVisibility(View.VISIBLE);
						resultView.setText("推");
					}
					else {
						resultView.setVisibility(View.VISIBLE);
						resultView.setText(" ");
					}
				}
			}

			threadButton.setVisibility(View.GONE);
			if (item.getTotalThreadArticleCount() > 1) {
				threadButton.setVisibility(View.VISIBLE);
			}

			if (item.getUnreadThreadArticleCount() > 0) {
				final String unreadCount = Integer.toString(item.getUnreadThreadArticleCount());
				final String prefixText = "討論串 ";

				SpannableStringBuilder cs =
					new SpannableStringBuilder(prefixText).append(unreadCount).append("未讀");

				cs.setSpan(
						new ForegroundColorSpan(0xffffff00),
						prefixText.length(),
						prefixText.length() + unreadCount.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				threadButton.setText(cs);
				threadButton.setTextColor(Color.parseColor("#f2a602"));
			}
			else {
				threadButton.setText("討論串");
				threadButton.setTextColor(Color.GRAY);
			}

			threadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FirebaseEvents.logEnterFollowThreadInList();
					String threadTitle = item.getSubject();
					if (threadTitle.startsWith("Re: "))
						threadTitle = threadTitle.substring(4);

					Intent intent = new Intent(MonitorArticleActivity.this, ThreadFlowActivity.class);
					intent.putExtra("boardName", item.getBoardName());
					intent.putExtra("threadTitle", threadTitle);
					startActivity(intent);
				}
			});

			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FirebaseEvents.logEnterFollowArticleInList();
					Intent intent = new Intent(MonitorArticleActivity.this, ArticleViewActivity.class);
					intent.putExtra("board", item.getBoardName());
					intent.putExtra("AID", item.getAID());
					intent.putExtra("title", item.getSubject());
					intent.putExtra("author", item.getAuthor());
					startActivity(intent);
				}
			});
		}
	}

	public void updateMenuState()
	{
		if (optionsMenu == null)
			return;

		if (adapter.getItemCount() > 0) {
			optionsMenu.findItem(R.id.edit).setEnabled(true);
			optionsMenu.findItem(R.id.edit).getIcon().mutate().setAlpha(255);

			optionsMenu.findItem(R.id.clear_all).setEnabled(true);
			optionsMenu.findItem(R.id.clear_all).getIcon().mutate().setAlpha(255);

			optionsMenu.findItem(R.id.refresh).setEnabled(true);
			optionsMenu.findItem(R.id.refresh).getIcon().mutate().setAlpha(255);

			txtEmpty.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
		}
		else {
			optionsMenu.findItem(R.id.edit).setEnabled(false);
			optionsMenu.findItem(R.id.edit).getIcon().mutate().setAlpha(125);

			optionsMenu.findItem(R.id.clear_all).setEnabled(false);
			optionsMenu.findItem(R.id.clear_all).getIcon().mutate().setAlpha(125);

			optionsMenu.findItem(R.id.refresh).setEnabled(false);
			optionsMenu.findItem(R.id.refresh).getIcon().mutate().setAlpha(125);

			setEditMode(false);

			txtEmpty.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
		}
	}

	private static void updateThreadCounts(final ArticleIdentifier identifier, final int totalCount, final int unreadCount)
	{
		Realm db = Realm.getDefaultInstance();
		db.executeTransaction(new Realm.Transaction() {
			@Override
			public void execute(Realm realm) {
				RealmQuery<MonitorArticleItem> query = realm.where(MonitorArticleItem.class);
				query.equalTo("pttHost", AppPreferences.getInstance().getPttType());
				query.equalTo("boardName", identifier.getBoardName());
				query.equalTo("AID", identifier.getAID());

				query.beginGroup(); // (
				query.equalTo("userid", Terminal.getInstance().getUserId());
				query.or(); // OR
				query.equalTo("userid", "");
				query.endGroup(); // )

				MonitorArticleItem item = query.findFirst();
				if (item != null) {
					item.setUnreadThreadArticleCount(unreadCount);
					item.setTotalThreadArticleCount(totalCount);
				}
			}
		});
		db.close();
	}

	private void checkThread(final MonitorArticleItem item)
	{
		if (getCheckState(item) == State.CHECKING)
			return;

		setCheckState(item, State.CHECKING);
		PttCommand command = new MonitorArticleCommand(
				new ArticleIdentifier(item.getBoardName(), item.getAID()),
				item.getSubject(),
				item.getAuthor());

		command.setListener(new PttCommand.CommandListener() {
			@Override
			public void onCompleted(Object result)
			{

			}
			@Override
			public void onError(PttCommand.ErrorCode errorCode, String message)
			{
				super.onError(errorCode, message);
				setCheckState(item, State.COMPLETED);
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			@Override
			public void onAborted(String message)
			{
				setCheckState(item, State.STOP); // reset to original state
			}
		});

		CommandQueue.getInstance().enqueueInGroup(command, PttCommand.CommandGroup.MONITOR);
		CommandQueue.getInstance().process();

		checkReply(item);
	}

	private void setCheckState(final MonitorArticleItem item, State state) {
		String key = buildItemKey(item);
		checkStates.put(key, state);
	}

	public void checkReply(final MonitorArticleItem item)
	{
		Logger.logVerbose("MON", "checkReply item "+item.getBoardName() + " " + item.getSubject());

		final ArticleIdentifier identifier = new ArticleIdentifier(item.getBoardName(), item.getAID());

		SearchCriteria criteria = new SearchCriteria();
		String searchTitle = AnsiTextUtils.trimLastChar(item.getSubject());
		if (searchTitle.startsWith("Re: "))
			searchTitle = searchTitle.substring(4);

		criteria.addSearch(SearchCriteria.SearchItem.TITLE, searchTitle);

		final EnterBoardCommand enterCommand = new EnterBoardCommand(item.getBoardName());
		final SearchArticlesCommand searchCommand = new SearchArticlesCommand(item.getBoardName(), criteria, false);
		searchCommand.setStopOnEmpty();

		final GetArticlesListCommand articlesCommand = new GetArticlesListCommand(item.getBoardName(), 100, true);

		articlesCommand.setListener(new PttCommand.CommandListener() {
			@Override
			public void onCompleted(Object result)
			{
				List<ArticleInfo> threadList = (List<ArticleInfo>)result;

				int unreadCount = 0;
				for (final ArticleInfo info : threadList)
				{
					if (info.isRead)
						unreadCount++;
				}

				updateThreadCounts(identifier, threadList.size(), unreadCount);
				setCheckState(item, State.COMPLETED);

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}

			@Override
			public void onError(PttCommand.ErrorCode errorCode, String message)
			{
				setCheckState(item, State.COMPLETED);
			}

			@Override
			public void onAborted(String message)
			{
				if (getCheckState(item) != State.COMPLETED)
					setCheckState(item, State.STOP); // reset to original state
			}
		});

		searchCommand.setListener(new PttCommand.CommandListener() {
			@Override
			public boolean shouldContinue(Object result)
			{
				if (searchCommand.getPushMax() == 0)
				{
					// Search result is empty, abort the command (GetArticlesListCommand)
					setCheckState(item, State.COMPLETED);
					Logger.logVerbose("MON", "search has no result, abort other command");
					CommandQueue.getInstance().abortCommand(articlesCommand);
					updateThreadCounts(identifier, 0, 0);

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}

				return true;
			}

			@Override
			public void onAborted(String message)
			{
				setCheckState(item, State.STOP); // reset to original state
			}
		});

		CommandQueue.getInstance().enqueueInGroup(enterCommand, PttCommand.CommandGroup.HOME);
		CommandQueue.getInstance().enqueueInGroup(searchCommand, PttCommand.CommandGroup.HOME);
		CommandQueue.getInstance().enqueueInGroup(articlesCommand, PttCommand.CommandGroup.HOME);
		CommandQueue.getInstance().process();
	}

	private void setEditMode(boolean enabled)
	{
		editMode = enabled;

		if (editMode) {
			if (optionsMenu != null)
				optionsMenu.findItem(R.id.edit).getIcon().mutate().setColorFilter(Color.parseColor("#29B6F6"), PorterDuff.Mode.SRC_ATOP);
		}
		else {
			if (optionsMenu != null)
				optionsMenu.findItem(R.id.edit).getIcon().mutate().clearColorFilter();
		}
	}
}
