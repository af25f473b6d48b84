package data.fetch;

import resource.Resource;

/**
 * Bytes held in memory; there is nothing to give back.
 */
public final class ByteOrFileData implements Resource<byte[]> {
    public final byte[] bytes;

    public ByteOrFileData(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public byte[] get() {
        return bytes;
    }

    /**
     * Nothing to free; get keeps working after recycle.
     */
    @Override
    public void recycle() {
    }
}
