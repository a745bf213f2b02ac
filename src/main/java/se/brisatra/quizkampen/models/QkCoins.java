package se.brisatra.quizkampen.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The user's coin balance as the server last sent it, with the coins still to be generated and
 * when the next one comes.
 */
public class QkCoins implements Parcelable {
    public long nCoins;
    public long nCoinsToGenerate;
    public long nextCoinGenerationTime;

    public QkCoins() {
    }

    private QkCoins(Parcel in) {
        nCoins = in.readLong();
        nCoinsToGenerate = in.readLong();
        nextCoinGenerationTime = in.readLong();
    }

    public static final Creator<QkCoins> CREATOR = new Creator<QkCoins>() {
        @Override
        public QkCoins createFromParcel(Parcel in) {
            return new QkCoins(in);
        }

        @Override
        public QkCoins[] newArray(int size) {
            return new QkCoins[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(nCoins);
        dest.writeLong(nCoinsToGenerate);
        dest.writeLong(nextCoinGenerationTime);
    }
}
