package com.garvodor.kidungwahyukolosebomp3;

/**
 * Resource ids that views look up by name rather than through R.
 */
final class ResourceIds {

    static final class Styleable {
        /**
         * 0 the width/height bound flags, 1 the height ratio, 2 the ratio parent id, 3 the width
         * ratio.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
