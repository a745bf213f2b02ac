/*
 * Represents a player or contact, with profile fields, flags, push and TV tokens, and a coin
 * balance made of a synced QkCoins snapshot plus locally counted unsynced coins. Users travel
 * between Android components as Parcels, and the Parcel constructor must read fields in exactly
 * the order writeToParcel writes them. Sorting compares user names case-insensitively with nulls
 * first, and falls back to real names when both user names are null. Coin reads add unsynced coins
 * to the snapshot and, on some products before a tutorial is seen, subtract the starting coins.
 */
package se.brisatra.quizkampen.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import se.brisatra.quizkampen.act.game.TutorialLifelines4;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.views.tutorial.TutorialView;

public class User extends QkModel implements Parcelable, Comparable<User> {
	private String email;
	private String name;
	private long id;
	private String avatarCode;
	private String gender;
	private String apnToken;
	private String facebookId;
	private String realName;
	/**
	 * May be null when never set; writeToParcel writes null as false, so after a parcel round trip
	 * it is false, not null.
	 */
	private Boolean oef;
	private boolean questionContributor;

	private String tvToken;

	private boolean boardGamePlayer;
	private boolean apnTokenUploaded;
	private boolean fulmium;
	private boolean showGift;

	private boolean guest;

	/**
	 * Null until one of the setCoins overloads runs; every coin getter reads nCoins from it, so
	 * setCoins must come first.
	 */
	private QkCoins qkCoins;
	/**
	 * Coin changes counted locally and added on top of the snapshot's nCoins when coins are read.
	 */
	private long unsyncedCoins;
	public boolean fromServer = false;

	private final String mTagLine;

	public User(long id, String username, String avatarCode, @Nullable String tagLine) {
		this.name = username;
		this.id = id;
		this.avatarCode = avatarCode;
		mTagLine = tagLine;
	}

	public User(long id, String username, String email, String avatarCode, @Nullable String tagLine) {
		this.id = id;
		this.name = username;
		this.email = email;
		this.avatarCode = avatarCode;
		mTagLine = tagLine;
	}

	/**
	 * Reads fields in the same order writeToParcel writes them; changing either order without the
	 * other mixes up fields. Booleans arrive as bytes, and any nonzero byte means true.
	 */
	public User(@NonNull Parcel in) {
		id = in.readLong();
		name = in.readString();
		gender = in.readString();
		facebookId = in.readString();
		email = in.readString();
		avatarCode = in.readString();
		oef = in.readByte() != 0;
		questionContributor = in.readByte() != 0;
		boardGamePlayer = in.readByte() != 0;
		apnToken = in.readString();
		apnTokenUploaded = in.readByte() != 0;
		fulmium = in.readByte() != 0;
		showGift = in.readByte() != 0;
		guest = in.readByte() != 0;
		tvToken = in.readString();
		qkCoins = in.readParcelable(QkCoins.class.getClassLoader());
		unsyncedCoins = in.readLong();
		fromServer = in.readByte() != 0;
		realName = in.readString();
		mTagLine = in.readString();
	}

	/**
	 * Leaves the user name null and the id 0, so sorting such users falls back to realName.
	 */
	public User(String facebookId, String name, @Nullable String tagLine) {
		this.realName = name;
		this.facebookId = facebookId;
		mTagLine = tagLine;
	}

	public static final Creator<User> CREATOR = new Creator<User>() {
		@Override
		public User createFromParcel(Parcel in) {
			return new User(in);
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isNotHuman() {
		return false;
	}

	public boolean hasAvatar() {
		return !(TextUtils.isEmpty(avatarCode));
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	@Override
	public long getId() {
		return id;
	}

	public String getApnTokenDeprecated() {
		return apnToken;
	}

	public void setApnTokenDeprecated(String apnToken) {
		this.apnToken = apnToken;
	}

	public String getAvatarCode() {
		return avatarCode;
	}

	public void setAvatarCode(String avatarCode) {
		this.avatarCode = avatarCode;
	}

	public boolean isApnTokenUploaded() {
		return apnTokenUploaded;
	}

	public void setApnTokenUploaded(boolean apnTokenUploaded) {
		this.apnTokenUploaded = apnTokenUploaded;
	}

	public Boolean isFeo() {
		return oef;
	}

	public void setOef(Boolean oef) {
		this.oef = oef;
	}

	public boolean isQuestionContributor() {
		return questionContributor;
	}

	public void setQuestionContributor(boolean questionContributor) {
		this.questionContributor = questionContributor;
	}

	public boolean isBoardGamePlayer() {
		return boardGamePlayer;
	}

	public void setBoardGamePlayer(boolean boardGamePlayer) {
		this.boardGamePlayer = boardGamePlayer;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getFacebookId() {
		return facebookId;
	}

	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}

	public boolean isConnectedToFacebook() {
		// Needs more than two characters, so null, "" or a two-character id count as not
		// connected.
		return facebookId != null && facebookId.length() > 2;
	}

	public void setShowGift(boolean showGift) {
		this.showGift = showGift;
	}

	public boolean showGift() {
		return showGift;
	}

	public boolean isFulmium() {
		return fulmium;
	}

	public void setFulmium(boolean fulmium) {
		this.fulmium = fulmium;
	}

	/**
	 * Case-insensitive comparison that puts null before any string and treats two nulls as equal:
	 * (null, "a") gives -1, and ("B", "a") gives a positive number.
	 */
	public static int nullSafeStringComparator(String one, String two) {
		int ret = 1;
		if (one == null ^ two == null) {
			ret = (one == null) ? -1 : 1;
		} else if (one == null && two == null) {
			ret = 0;
		} else
			ret = one.compareToIgnoreCase(two);
		return ret;
	}

	@Override
	public int compareTo(User another) {
		int ret = nullSafeStringComparator(this.name, another.name);
		// Real names decide only when both user names are null; if just one is null, the
		// null-first rule has already decided.
		if (this.name == null && another.name == null) {
			ret = nullSafeStringComparator(this.realName, another.realName);
		}
		return ret;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getTvToken() {
		return tvToken;
	}

	public void setTvToken(String tvToken) {
		this.tvToken = tvToken;
	}

	/**
	 * Replaces the whole QkCoins object; unsyncedCoins is kept and still added on reads.
	 */
	public void setCoins(long coins, long coinsToGenerate, long coinsNextGeneration) {
		QkCoins qkCoins = new QkCoins();
		qkCoins.nCoins = coins;
		qkCoins.nCoinsToGenerate = coinsToGenerate;
		qkCoins.nextCoinGenerationTime = coinsNextGeneration;
		this.qkCoins = qkCoins;
	}

	public long getCurrentCoins(Context context, QkSettingsHelper qkSettingsHelper) {
		long coins = getCoinsAfterTutorialRattle();
		// For any product other than 1, until tutorial 4 has been seen, the starting coins are
		// hidden from the balance; otherwise the full balance is shown.
		if (ProductHelper.getProduct(context) != 1
				&& !TutorialView.isSeen(context, 4, TutorialLifelines4.SEEN_TIME)) {
			coins = getCoinsBeforeTutorialRattle(qkSettingsHelper);
		}
		return coins;
	}

	/**
	 * Subtracts the starting coins and clamps at zero: a balance of 150 with 100 starting coins
	 * gives 50, and 80 gives 0.
	 */
	public long getCoinsBeforeTutorialRattle(QkSettingsHelper qkSettingsHelper) {
		long coins = getCoinsAfterTutorialRattle();
		coins -= qkSettingsHelper.getStartingCoins();
		if (coins < 0) {
			coins = 0;
		}
		return coins;
	}

	/**
	 * Synced plus unsynced coins: 120 synced and 30 unsynced give 150.
	 */
	public long getCoinsAfterTutorialRattle() {
		long unsyncedCoins = getUnsyncedCoins();
		long coins = qkCoins.nCoins;
		coins += unsyncedCoins;
		return coins;
	}


	public QkCoins getCoins() {
		return qkCoins;
	}

	public void setCoins(QkCoins qkCoins) {
		this.qkCoins = qkCoins;
	}

	public long getUnsyncedCoins() {
		return unsyncedCoins;
	}

	public void setUnsyncedCoins(long unsyncedCoins) {
		this.unsyncedCoins = unsyncedCoins;
	}

	/**
	 * Accumulates any signed change, so a negative coinUpdate lowers the unsynced count.
	 */
	public void updateUnsyncedCoins(long coinUpdate) {
		unsyncedCoins += coinUpdate;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(@NonNull Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeString(gender);
		dest.writeString(facebookId);
		dest.writeString(email);
		dest.writeString(avatarCode);
		// A null oef is written as 0, the same byte as false.
		dest.writeByte((byte) (oef != null && oef ? 1 : 0));
		dest.writeByte((byte) (questionContributor ? 1 : 0));
		dest.writeByte((byte) (boardGamePlayer ? 1 : 0));
		dest.writeString(apnToken);
		dest.writeByte((byte) (apnTokenUploaded ? 1 : 0));
		dest.writeByte((byte) (fulmium ? 1 : 0));
		dest.writeByte((byte) (showGift ? 1 : 0));
		dest.writeByte((byte) (guest ? 1 : 0));
		dest.writeString(tvToken);
		dest.writeParcelable(qkCoins, 0);
		dest.writeLong(unsyncedCoins);
		dest.writeByte((byte)(fromServer ? 1 : 0));
		dest.writeString(realName);
		dest.writeString(mTagLine);
	}

	public String getTagLine() {
		// Null, "" and the literal "null" all come back as "", so callers never get null.
		return TextUtils.isEmpty(mTagLine) || mTagLine.contentEquals("null") ? "" : mTagLine;
	}
}
