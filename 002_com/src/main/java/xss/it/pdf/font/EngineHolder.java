package xss.it.pdf.font;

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
		static final com.daldevo.it.pdf.EngineHolder engine = new com.daldevo.it.pdf.EngineHolder();
	}

	static com.daldevo.it.pdf.EngineHolder sharedEngine()
	{
		return LazyHolder.engine;
	}
}
