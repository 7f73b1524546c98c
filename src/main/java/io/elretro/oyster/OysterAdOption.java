package io.elretro.oyster;

public final class OysterAdOption {

  public static final class Builder {

    /**
     * Defaults used when a setter is not called: MIDDLE size, with drawables rendered.
     */
    private OysterImageSize oysterImageSize = OysterImageSize.MIDDLE;
    private boolean renderDrawable = true;

    /**
     * Creates a Builder.
     */
    public Builder() {
    }

    /**
     * Creates an OysterAdOption with the chosen options.
     */
    public OysterAdOption build() {
      return new OysterAdOption(this);
    }

    /**
     * Sets the specified image size.
     */
    public Builder setImageSize(OysterImageSize imageSize) {
      // No null check is made; a null size is stored as given.
      this.oysterImageSize = imageSize;
      return this;
    }

    /**
     * Specify whether the ad should be rendered with drawables.
     */
    public Builder setRenderDrawable(boolean isRenderDrawable) {
      this.renderDrawable = isRenderDrawable;
      return this;
    }

  }

  private final OysterImageSize imageSize;

  private final boolean renderDrawable;

  /**
   * Values are copied here, so later changes to the builder do not affect an option already built.
   */
  private OysterAdOption(Builder builder) {
    imageSize = builder.oysterImageSize;
    renderDrawable = builder.renderDrawable;
  }

  /**
   * Returns the image size.
   */
  public OysterImageSize getOysterImageSize() {
    return imageSize;
  }

  /**
   * Returns whether the ad should be rendered with drawables.
   */
  public boolean isRenderDrawable() {
    return renderDrawable;
  }
}
