// Stand-in for net.minecraft.client.resources.metadata.animation.AnimationMetadataSection (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.resources.metadata.animation;

/** The "animation" section of a texture's .mcmeta: frame size and frame time; EMPTY for a still texture. */
public class AnimationMetadataSection {
    public static final String SECTION_NAME = "animation";
    public static final AnimationMetadataSectionSerializer f_119011_ = new AnimationMetadataSectionSerializer();
    public static final AnimationMetadataSection f_119012_ = new AnimationMetadataSection(-1, -1, 1, false);

    /**
     * No frame list is kept here; the game's section also holds the listed frames and their times.
     */
    private final int frameWidth;
    private final int frameHeight;
    private final int defaultFrameTime;
    private final boolean interpolatedFrames;

    public AnimationMetadataSection(int frameWidth, int frameHeight, int defaultFrameTime, boolean interpolatedFrames) {
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.defaultFrameTime = defaultFrameTime;
        this.interpolatedFrames = interpolatedFrames;
    }

    /** The frame size: as given, or square/whole-image from the image size where not. */
    public FrameSize calculateFrameSize(int imageWidth, int imageHeight) {
        if (frameWidth != -1) {
            return new FrameSize(frameWidth, frameHeight != -1 ? frameHeight : imageHeight);
        }
        if (frameHeight != -1) {
            return new FrameSize(imageWidth, frameHeight);
        }
        int side = Math.min(imageWidth, imageHeight);
        return new FrameSize(side, side);
    }

    public int getDefaultFrameTime() {
        return defaultFrameTime;
    }

    public boolean isInterpolatedFrames() {
        return interpolatedFrames;
    }
}
