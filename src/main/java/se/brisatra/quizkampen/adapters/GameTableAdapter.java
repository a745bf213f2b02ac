/*
 * Binds a list of GameTableCell entries to game-table rows for one user through QkListAdapter's
 * hook methods. Each cell type gets its own view type and a ViewHolder. The holder's constructor
 * hides every optional child and then shows and styles the subset that the type uses; on each
 * bind, a render method fills in the texts and images. Rows carry their position under the
 * TAG_POSITION tag, so one shared click listener can look up the cell and pass it to the
 * OnGameTableClickListener. A PLAY_BUTTON cell can show a view supplied by the caller, which is
 * returned as is and never rendered.
 */
package se.brisatra.quizkampen.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import se.brisatra.quizkampen.act.gametable.GameTableCell;
import se.brisatra.quizkampen.act.gametable.GameTableCellType;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.AvatarFactory;

public class GameTableAdapter extends QkListAdapter<GameTableCell> {
	private User user;
	private ArrayList<GameTableCell> data;
	private OnGameTableClickListener onGameTableClickListener;
	
	/**
	 * Optional. When it is set, PLAY_BUTTON cells display this view unchanged instead of an
	 * inflated row.
	 */
	private View playButton;
	
	public void setPlayButton(View playButton) {
		this.playButton = playButton;
	}
	
	/**
	 * A single listener is shared by all rows. It reads the position that render tagged and passes
	 * on whatever cell data holds at that index when the tap happens. onGameTableClickListener has
	 * to be set before any row is tapped.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag(R.id.TAG_POSITION);
			onGameTableClickListener.onGameTableClick(data.get(position));
		}
	};

	public GameTableAdapter(Context context, ArrayList<GameTableCell> data, User user) {
		super(context, 0, data);
		this.data = data;
		this.user = user;
	}
	
	public void setOnGameTableClickListener(OnGameTableClickListener onGameTableClickListener) {
		this.onGameTableClickListener = onGameTableClickListener;
	}

	@Override
	public View inflateQkListView(int position, LayoutInflater layoutInflater, ViewGroup parent) {
		// Without a playButton, PLAY_BUTTON cells fall through to the normal row layout.
		if(null != playButton && data.get(position).getGameTableCellType() == GameTableCellType.PLAY_BUTTON) {
			return playButton;
		}
		return layoutInflater.inflate(R.layout.qk_list_game_table_item, parent, false);
	}

	@Override
	public void renderQkListView(int position, View view, ViewGroup parent) {
		// If no playButton is set, a PLAY_BUTTON cell gets an inflated row whose holder leaves
		// every optional child hidden, because neither switch handles that type.
		if(null != playButton && data.get(position).getGameTableCellType() == GameTableCellType.PLAY_BUTTON) {
			return;
		}
		GameTableCell data = this.data.get(position);
		ViewHolder viewHolder = ViewHolder.from(view, data.getGameTableCellType(), onClickListener);
		viewHolder.render(data, user, position);
	}
	@Override
	public int getQkItemViewType(int position) {
		// Each GameTableCellType value maps to its own view type through its ordinal.
		return data.get(position).getGameTableCellType().ordinal();
	}
	@Override
	public int getQkViewTypeCount() {
		return GameTableCellType.values().length;
	}

	@Override
	public int getQkCount() {
		return data.size();
	}

	@Override
	public long getQkItemId(int position) {
		// Waiting rows are identified by the hash of their waiting-players string, the play button
		// by the constant Long.MAX_VALUE - 2, and all other rows by their game's id.
		GameTableCell data = this.data.get(position);
		if (data.getGameTableCellType() == GameTableCellType.WAITING_ACCEPT) {
			return data.getWaitingPlayersString().hashCode();
		} else if(data.getGameTableCellType() == GameTableCellType.PLAY_BUTTON) {
			return Long.MAX_VALUE - 2L;
		} else {
			return data.getQkGame().getId();
		}
	}

	/**
	 * Holds a row's child views together with two text sizes read from theme attributes. The init
	 * methods apply layout and styling once per view, and the render methods apply the content on
	 * every bind.
	 */
	public static class ViewHolder {

		public View root;
		public TextView topText;
		public TextView centerText;
		public TextView centerSpanText;
		public TextView bottomText;
		public TextView rightTopText;
		public TextView rightBottomText;
		public ImageView avatarImage;
		public ImageView centerImage;
		public ImageView play;
		public ImageView chat;
		/**
		 * Pixel sizes are read from the font_size_nickname and font_size_small theme attributes
		 * when the holder is built.
		 */
		private float nickNameTextSize;
		private float smallTextSize;

		public ViewHolder(View view, GameTableCellType type, final View.OnClickListener onClickListener) {
			this.root = view;
			nickNameTextSize = FeoGraphicsHelper.getStyledAttributePixelSize(view.getContext(), R.attr.font_size_nickname);
			smallTextSize = FeoGraphicsHelper.getStyledAttributePixelSize(view.getContext(), R.attr.font_size_small);
			this.topText = (TextView) view.findViewById(R.id.topText);
			this.centerText = (TextView) view.findViewById(R.id.centerText);
			this.centerSpanText = (TextView) view.findViewById(R.id.centerSpanText);
			this.bottomText = (TextView) view.findViewById(R.id.bottomText);
			this.rightTopText = (TextView) view.findViewById(R.id.rightTopText);
			this.rightBottomText = (TextView) view.findViewById(R.id.rightBottomText);
			this.avatarImage = (ImageView) view.findViewById(R.id.avatarImage);
			this.play = (ImageView) view.findViewById(R.id.play);
			chat = (ImageView) view.findViewById(R.id.chatNotification);
			this.centerImage = (ImageView) view.findViewById(R.id.centerImage);
			// Everything optional starts hidden, so each init method only has to show the children
			// its type needs.
			topText.setVisibility(View.GONE);
			centerText.setVisibility(View.GONE);
			centerSpanText.setVisibility(View.GONE);
			bottomText.setVisibility(View.GONE);
			rightTopText.setVisibility(View.GONE);
			rightBottomText.setVisibility(View.GONE);
			play.setVisibility(View.GONE);
			chat.setVisibility(View.GONE);
			centerImage.setVisibility(View.GONE);

			switch (type) {
			case MY_TURN:
				initYourTurn();
				break;
			case WAITING_ACCEPT:
				initWaiting();
				break;
			case OPPONENT_TURN:
				initOpponentPlaying();
				break;
			case FINISHED:
				initFinished();
				break;

			default:
				break;
			}
			// The click listener is attached once per view here; the position it relies on is
			// refreshed on every render.
			root.setOnClickListener(onClickListener);
		}

		public static ViewHolder from(View view, GameTableCellType type, View.OnClickListener onClickListener) {
			Object tag = view.getTag(R.id.TAG_VIEWHOLDER);
			if (tag instanceof ViewHolder) {
				return (ViewHolder) tag;
			} else {
				ViewHolder viewHolder = new ViewHolder(view, type, onClickListener);
				view.setTag(R.id.TAG_VIEWHOLDER, viewHolder);
				return viewHolder;
			}
		}

		public View render(GameTableCell data, User user, int position) {
			QkGame game = data.getQkGame();
			// The chat badge shows only when the game has unread messages and the last message was
			// not sent by this user. Cells without a game, such as waiting rows, hide it.
			if (game != null && game.isHaveUnreadMessages()) {
				if (game.calculateIsLastMessageMine(chat.getContext(), user.getId(), game.getOpponent().getId())) {
					chat.setVisibility(View.GONE);
				} else {
					chat.setVisibility(View.VISIBLE);
				}
			} else {
				chat.setVisibility(View.GONE);
			}
			// Set again on every bind so that a reused view reports its current position to the
			// click listener.
			root.setTag(R.id.TAG_POSITION, position);
			
			switch (data.getGameTableCellType()) {
			case MY_TURN:
				renderYourTurn(data, user);
				break;
			case WAITING_ACCEPT:
				// Waiting, opponent-turn and finished rows are tagged with TAG_INACTIVE set to 1;
				// MY_TURN rows do not set this tag.
				root.setTag(R.id.TAG_INACTIVE, 1);
				renderWaiting(data);
				break;
			case OPPONENT_TURN:
				root.setTag(R.id.TAG_INACTIVE, 1);
				renderOpponentPlaying(data);
				break;
			case FINISHED:
				root.setTag(R.id.TAG_INACTIVE, 1);
				renderFinished(data);
				break;

			default:
				break;
			}
			return root;
		}

		public void initYourTurn() {
			topText.setVisibility(View.VISIBLE);
			centerText.setVisibility(View.VISIBLE);
			rightTopText.setVisibility(View.VISIBLE);
			bottomText.setVisibility(View.VISIBLE);
			play.setVisibility(View.VISIBLE);
			FeoGraphicsHelper.addGameCellStyle2(topText);
			FeoGraphicsHelper.addGameCellStyle1(centerText);
			FeoGraphicsHelper.addGameCellStyle1(rightTopText);
			FeoGraphicsHelper.addGameCellStyle2(bottomText);
			// The opponent's name in the centre uses the nickname text size and the bold font.
			centerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, nickNameTextSize);
			centerText.setTypeface(FeoGraphicsHelper.getBoldFont(root.getContext()));
			play.setImageResource(R.drawable.gametable_ready_arrows);
		}

		public void renderYourTurn(GameTableCell data, User user) {
			AvatarFactory.setAvatarForUser(root.getContext(), avatarImage, data.getQkGame().getOpponent(), false);
			topText.setText(R.string.games_your_turn_vs);
			String opponentName = data.getQkGame().getOpponent().getName();
			centerText.setText(opponentName);
			// The score line puts the opponent first: with the opponent on 3 and the user on 5 it
			// reads "<opponent> 3-5 <user>".
			bottomText
					.setText(opponentName 
							+ " " 
							+ data.getQkGame().getOpponentScore() 
							+ "-" 
							+ data.getQkGame().getMyScore() 
							+ " " 
							+ user.getName());
			rightTopText.setText(data.getQkGame().getElapsedTimeString(root.getContext()));
		}

		public void initWaiting() {
			centerText.setVisibility(View.VISIBLE);
			// Takes its text size from centerSpanText as it was inflated, since a waiting holder
			// never restyles that view.
			centerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, centerSpanText.getTextSize());
			FeoGraphicsHelper.addGameCellStyle2(centerText);
			// The avatar is set once here, and renderWaiting never changes it.
			avatarImage.setImageResource(R.drawable.gametable_waiting_avatar);
		}

		public void renderWaiting(GameTableCell data) {
			String waitingString = root.getContext().getString(R.string.games_waiting_for_x_players);
			// The string resource's placeholder is filled with the count returned by
			// getnWaitingGames.
			waitingString = String.format(waitingString, data.getnWaitingGames());
			centerText.setText(waitingString);
		}

		public void initOpponentPlaying() {
			centerText.setVisibility(View.VISIBLE);
			rightTopText.setVisibility(View.VISIBLE);
			centerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
			FeoGraphicsHelper.addGameCellStyle2(centerText);
			
			FeoGraphicsHelper.addGameCellStyle2(rightTopText);
		}

		public void renderOpponentPlaying(GameTableCell data) {
			AvatarFactory.setAvatarForUser(root.getContext(), avatarImage, data.getQkGame().getOpponent(), true);

			String opponentWaitingText = root.getContext().getResources().getString(R.string.games_plays_round_xx);
			String name = data.getQkGame().getOpponent().getName();
			int roundNbr = data.getQkGame().getRound();
			// The format receives the opponent's name first and then the round number.
			opponentWaitingText = String.format(opponentWaitingText, name, roundNbr);
			
			centerText.setText(opponentWaitingText);
			rightTopText.setText(data.getQkGame().getElapsedTimeString(root.getContext()));
		}

		public void initFinished() {
			centerSpanText.setVisibility(View.VISIBLE);
			rightBottomText.setVisibility(View.VISIBLE);
			FeoGraphicsHelper.addGameCellStyle1(centerSpanText);			
			
			FeoGraphicsHelper.addGameCellStyle2(rightBottomText);
		}

		public void renderFinished(GameTableCell data) {
			AvatarFactory.setAvatarForUser(root.getContext(), avatarImage, data.getQkGame().getOpponent(), true);
			String againstString = root.getContext().getResources().getString(R.string.games_vs_x);
			againstString = String.format(againstString, data.getQkGame().getOpponent().getName());
			rightBottomText.setText(againstString);
			
			// The centre image is hidden first, so only a WIN result shows it; every other handled
			// result shows centerSpanText instead.
			centerImage.setVisibility(View.GONE);

			switch (data.getQkGame().getGameResult()) {
			case WIN:
				// Because a reused finished row may last have shown either the image or the text,
				// WIN hides the text, and each of the other handled results shows it again.
				centerSpanText.setVisibility(View.GONE);
				centerImage.setVisibility(View.VISIBLE);
				centerImage.setImageResource(R.drawable.gametable_vinst);
				break;
			case DRAW:
				centerSpanText.setVisibility(View.VISIBLE);
				centerSpanText.setText(root.getContext().getResources().getString(R.string.games_tie));
				break;
			case LOSS:
				centerSpanText.setVisibility(View.VISIBLE);
				centerSpanText.setText(root.getContext().getResources().getString(R.string.games_loss));
				break;
			// For GIVE_UP and TIMED_OUT, the text depends on whether this user or the opponent
			// gave up or ran out of time.
			case GIVE_UP:
				centerSpanText.setVisibility(View.VISIBLE);
				String gaveUpText;
				if (data.getQkGame().youGaveUp()) {
					gaveUpText = root.getContext().getResources().getString(R.string.you_gave_up);
				} else {
					gaveUpText = root.getContext().getResources().getString(R.string.opponent_gave_up);
				}
				centerSpanText.setText(gaveUpText);
				break;
			case TIMED_OUT:
				centerSpanText.setVisibility(View.VISIBLE);
				String timeOutText;
				if(data.getQkGame().youTimedOut()) {
					timeOutText = root.getContext().getResources().getString(R.string.you_timed_out);
				} else {
					timeOutText = root.getContext().getResources().getString(R.string.timed_out);
				}
				centerSpanText.setText(timeOutText);
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Receives the cell of the row that was tapped.
	 */
	public interface OnGameTableClickListener {
		public void onGameTableClick(GameTableCell gameTableCell);
	}
}
