/*
 * Shows a banner image on the home screen, refreshed through the shared command queue. loadBanner
 * enqueues an IdleCommand in the HOME group and does all view work in its completion callback,
 * reading the bitmap and state from the Terminal singleton. When Terminal reports isInWaterball, a
 * button enqueues two setting actions and then calls loadBanner again. The holder field links
 * createViewHolder to these callbacks.
 */
package com.velvelor.breezeptt.home;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.analytics.FirebaseEvents;
import com.velvelor.breezeptt.command.CommandQueue;
import com.velvelor.breezeptt.command.IdleCommand;
import com.velvelor.breezeptt.command.PttCommand;
import com.velvelor.breezeptt.command.SettingAction;
import com.velvelor.breezeptt.home.card.HomeCard;
import com.velvelor.breezeptt.settings.GodMessageSettings;
import com.velvelor.breezeptt.terminal.Terminal;

public class BannerCard extends HomeCard {
	public static String cardKey = "banner";
	BannerViewHolder holder;

	/**
	 * The view is touched only inside onCompleted, so the bitmap and isInWaterball are read after
	 * the queued command has finished.
	 */
	private void loadBanner() {
		PttCommand command = new IdleCommand();
		command.setListener(new PttCommand.CommandListener() {
		@Override
		public void onCompleted(Object object) {
			// holder is assigned only in createViewHolder, so a refresh that completes before the
			// view exists is ignored.
			if (holder == null) {
				return;
			}

			holder.bannerImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// When no bitmap is available, whatever image the view already shows is kept.
			if (Terminal.getInstance().getBitmapB() !=  null)
				holder.bannerImage.setImageBitmap(Terminal.getInstance().getBitmapB());
			holder.bannerImage.setBackgroundColor(Color.BLACK);
			if (Terminal.getInstance().isInWaterball()) {
				holder.enableButton.setVisibility(View.VISIBLE);
				holder.enableButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FirebaseEvents.logEnablePttBanner();
						// Both setting actions go to the same HOME group as the banner command, so
						// they are queued before the IdleCommand that loadBanner adds next.
						SettingAction action = new SettingAction(SettingAction.SettingType.SHOW_ADBANNER, "是");
						SettingAction requestSongAction = new SettingAction(SettingAction.SettingType.SHOW_ADBANNER_USER_REQUEST_SONG, "是");
						new IdleCommand();
						CommandQueue.getInstance().enqueueInGroup(action, PttCommand.CommandGroup.HOME);
						CommandQueue.getInstance().enqueueInGroup(requestSongAction, PttCommand.CommandGroup.HOME);
						CommandQueue.getInstance().process();
						// Reloading the banner after enqueuing the settings re-evaluates
						// isInWaterball, which decides whether the button stays visible.
						loadBanner();
					}
				});
			} else {
				holder.enableButton.setVisibility(View.GONE);
			}
			// Runs on every completion, including after each reload triggered by the button.
			FirebaseEvents.logPttUser(GodMessageSettings.getPagerCode());
		}
		});


		CommandQueue.getInstance().enqueueInGroup(command, PttCommand.CommandGroup.HOME);
		CommandQueue.getInstance().process();
	}

	@Override
	public CardType getType() {
		return CardType.CARD_BANNER;
	}

	@Override
	public String getKey() {
		return cardKey;
	}

	@Override
	public void refresh() {
		loadBanner();
	}

	@Override
	public CardViewHolder createViewHolder(Activity activity, ViewGroup parent) {
		View itemView = activity.getLayoutInflater().inflate(R.layout.card_banner, parent, false);
		holder = new BannerViewHolder(itemView);
		return holder;
	}

	@Override
	public boolean isMovable() {
		// The banner card stays fixed in place and cannot be dragged to a new position.
		return false;
	}

	/**
	 * bind is empty because the image and button are filled in by the loadBanner callback, not by
	 * card binding.
	 */
	public class BannerViewHolder extends CardViewHolder {
		ImageView bannerImage;
		Button enableButton;

		public BannerViewHolder(View view) {
			super(view);
			bannerImage = view.findViewById(R.id.imgBanner);
			enableButton = view.findViewById(R.id.btnEnableBanner);
		}

		@Override
		public void bind(HomeCard card) {
		}
	}

}
