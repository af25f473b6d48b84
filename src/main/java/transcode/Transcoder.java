package transcode;

import resource.Resource;

import options.Options;

/**
 * An interface for converting decoded data from one resource type to another.
 *
 * @param <Z> The type of data decoded.
 * @param <R> The type of data being transcoded to.
 */
public interface Transcoder<Z, R> {

    /**
     * Transcode the given data type.
     *
     * @param toTranscode The data to transcode.
     * @param options     Options to apply during transcoding and encoding.
     * @return A new resource containing the transcoded data.
     */
    Resource<R> transcode(Resource<Z> toTranscode, Options options);
}
