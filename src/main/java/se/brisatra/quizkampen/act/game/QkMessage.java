package se.brisatra.quizkampen.act.game;

/**
 * A chat message between two players. The sent date is "yyyy-MM-dd HH:mm:ss", so dates sort as
 * strings.
 */
public class QkMessage {

	private long id;
	private long fromId;
	private long toId;
	private String text;
	private String sentDate;
	private boolean read;

	public QkMessage(long id, long fromId, long toId, String text, String sentDate, boolean read) {
		this.id = id;
		this.fromId = fromId;
		this.toId = toId;
		this.text = text;
		this.sentDate = sentDate;
		this.read = read;
	}

	public long getId() {
		return id;
	}

	public long getFromId() {
		return fromId;
	}

	public long getToId() {
		return toId;
	}

	public String getText() {
		return text;
	}

	public String getSentDate() {
		return sentDate;
	}

	public boolean isRead() {
		return read;
	}
}
