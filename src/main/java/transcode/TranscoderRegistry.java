/*
 * Looks up transcoders by source and target class over a list of entries, holding the instance
 * lock for each lookup. A source already assignable to the target needs no conversion:
 * getTranscoder returns the identity transcoder and getTranscodeTypes returns just the target
 * class.
 */
package transcode;

import util.MathUtils;

import java.util.ArrayList;

/**
 * A class for retrieving registered resource transcoders.
 */
public final class TranscoderRegistry {
    public final ArrayList<TranscoderEntry> transcoders = new ArrayList<>();

    public final synchronized ArrayList getTranscodeTypes(Class resourceClass, Class transcodeClass) {
        ArrayList list = new ArrayList();
        if (transcodeClass.isAssignableFrom(resourceClass)) {
            list.add(transcodeClass);
            return list;
        }
        // The target class is added once per matching entry, so two matches give a two-element
        // list and no match an empty one.
        for (TranscoderEntry transcoderEntry : this.transcoders) {
            if (transcoderEntry.sourceClass.isAssignableFrom(resourceClass) && transcodeClass.isAssignableFrom(transcoderEntry.targetClass)) {
                list.add(transcodeClass);
            }
        }
        return list;
    }

    public final synchronized <Z, R> Transcoder<Z, R> getTranscoder(Class<Z> resourceClass, Class<R> transcodeClass) {
        if (transcodeClass.isAssignableFrom(resourceClass)) {
            return MathUtils.IDENTITY_TRANSCODER;
        }
        // The first match in list order wins, so an earlier entry shadows later ones for the same
        // class pair; no match throws.
        for (TranscoderEntry transcoderEntry : this.transcoders) {
            if (transcoderEntry.sourceClass.isAssignableFrom(resourceClass) && transcodeClass.isAssignableFrom(transcoderEntry.targetClass)) {
                return transcoderEntry.transcoder;
            }
        }
        throw new IllegalArgumentException("No transcoder registered to transcode from " + resourceClass + " to " + transcodeClass);
    }

    /**
     * An entry matches when its source class is a supertype of the requested resource class and
     * its target class a subtype of the requested one.
     */
    public static final class TranscoderEntry<Z, R> {
        public final Class<Z> sourceClass;
        public final Class<R> targetClass;
        public final Transcoder<Z, R> transcoder;

        public TranscoderEntry(Class<Z> sourceClass, Class<R> transcodeClass, Transcoder<Z, R> transcoder) {
            this.sourceClass = sourceClass;
            this.targetClass = transcodeClass;
            this.transcoder = transcoder;
        }
    }
}
