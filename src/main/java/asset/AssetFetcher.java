package asset;

import android.content.Context;

/**
 * Names one asset instance of a layer, to be fetched with the given context.
 */
public final class AssetFetcher {
    public final int srcLayerId;
    public final Context context;
    public final String assetInstanceId;

    /**
     * Every argument is stored as given; none is checked for null.
     */
    public AssetFetcher(int srcLayerId, Context context, String assetInstanceId) {
        this.srcLayerId = srcLayerId;
        this.context = context;
        this.assetInstanceId = assetInstanceId;
    }
}
