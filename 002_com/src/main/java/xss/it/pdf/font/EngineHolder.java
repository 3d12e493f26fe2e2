package xss.it.pdf.font;

import com.daldevo.it.pdf.FontEngine;

/**
 * Lazily created font engine shared by every {@link PdfFontFace} load.
 */
final class EngineHolder
{
	static final class LazyHolder
	{
		/**
		 * Created on the first sharedEngine() call; class initialization runs it only once.
		 */
		static final FontEngine engine = new FontEngine();
	}

	static FontEngine sharedEngine()
	{
		return LazyHolder.engine;
	}
}
