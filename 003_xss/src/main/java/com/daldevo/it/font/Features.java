/*
 * Gathers the Feature values held by the per-feature classes under one set of public constants,
 * read when this class initializes.
 */
package com.daldevo.it.font;

public final class Features {
	private Features() {
	}

	public static final Feature INIT_FEATURE = InitMedialFeatures.INIT;
	public static final Feature MEDIAL_FEATURE = InitMedialFeatures.MEDIAL;
	public static final Feature FINAL_FEATURE = FinalFeatures.FINAL;
	public static final Feature PRESENT_FEATURE = PresentFeatures.PRESENT;
	public static final Feature ABOVE_FEATURE = AboveFeatures.ABOVE;
	public static final Feature BELOW_FEATURE = BelowFeatures.BELOW;
	public static final Feature POST_FEATURE = PostFeatures.POST;
	public static final Feature PRE_FEATURE = PreFeatures.PRE;
	/**
	 * Both PRE_FEATURE and PREBASE_FEATURE come from PreFeatures, as two separate fields.
	 */
	public static final Feature PREBASE_FEATURE = PreFeatures.PREBASE;
	public static final Feature KERN_FEATURE = KernFeatures.KERN;
	public static final Feature LIGA_FEATURE = LigaFeatures.LIGA;

}
