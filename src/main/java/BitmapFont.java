/*
 * Loads a bitmap font and per-language text from bundled resources, and measures, wraps, pages and
 * draws text held as glyph-code bytes. The constructor reads the language codes, the per-language
 * entries and one or more glyph sets (image, row count, offsets, spacing, glyph x-boundaries).
 * loadTable then reads a 325-row text table for one language into textTable, which the entry-based
 * methods read. A glyph code is a character code minus 27, so decode adds 27 back and encode
 * subtracts it. wrap stores its set in currentSet, which measureWidth, drawText and drawLines then
 * use, and paginate groups wrapped lines into pages.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class  BitmapFont  {
    
	private byte charCount;
	
	private byte entryCount;
	
	/**
	 * Indexed by language slot and then entry number; the slot comes from the constructor's
	 * indexMap, not from the order in the resource.
	 */
	public      byte    [][][]  texts;
              StringBuffer      charList = new StringBuffer();
              /**
               * Ordered language codes; a code's position here is the language index that
               * loadTable and getLanguageNames take.
               */
              String            languages = "";      
	/**
	 * Filled by loadTable and stays null until it succeeds, so the entry-based methods need it
	 * called first.
	 */
	private     byte    [][]    textTable = null;
	
	private     Image     [] glyphImages;
	private     byte      [] rowCounts;
	private     byte      [] lineHeights;
	private     byte      [] offsetsX;
	private     byte      [] offsetsY;
	private     byte      [] spacings;
	/**
	 * Per set, glyphCount + 2 x-boundaries in the glyph image; the glyph at index k spans
	 * glyphX[k] to glyphX[k+1].
	 */
	private     short   [][] glyphX;
	
	public int currentSet;
	/**
	 * Selects which row of the glyph image drawText reads glyphs from.
	 */
	public int glyphRow;
	
	/**
	 * Set by loadTable when the table's last row decodes to "R".
	 */
	public static boolean reversed = false;
	
	BitmapFont( final String resFileName ){
	
		try {
			DataInputStream database = new DataInputStream(getClass().getResourceAsStream(resFileName));
			charCount = database.readByte();
	
			// The application property sets the language order; if it is absent or empty, every
			// code in the resource is used in resource order.
			languages = MainMidlet.instance.getAppProperty("Default-Languages");
			
			for( int i = 0; i < charCount; i++ )
				charList.append(( char )database.readByte());
				
			if( languages == null || languages.equals(""))
				languages = charList.toString().trim();

			// Removes configured codes the resource lacks, going backward so a removal never
			// shifts a position still to be checked.
			for( int i = languages.length() - 1; i >= 0; i-- )
				if( charList.toString().indexOf( languages.charAt( i )) < 0 )
					languages = languages.substring( 0, i ) + languages.substring( i + 1 );
				
			// languages missing from the configured list are placed at the end
			final int indexMap[] = new int[ charList.length() ];
			// Codes not in languages take slots from the end downward. For example, with charList
			// "ABC" and languages "CA": A maps to 1, B to 2, C to 0.
			int	nextLangId = charList.length();
			for( int i = 0; i < indexMap.length; i++ ){
				int langId;
				if(( langId = languages.indexOf( charList.charAt( i ))) < 0 )
					langId = --nextLangId;
				indexMap[i] = langId;
			}
			
			entryCount = database.readByte();
			
			texts = new byte[charCount][entryCount][];

			final short entriesLen[][] = new short[ texts.length ][ entryCount ];		

			// All lengths come before any text bytes, in resource order, each stored under its
			// mapped slot.
			for( int i = 0; i < entriesLen.length; i++ )
				for( int j = 0; j < entriesLen[ i ].length; j++ )
					entriesLen[ indexMap[ i ]][j] = database.readShort();
					
			for( int i = 0; i < entriesLen.length; i++ )
				for( int j = 0; j < entriesLen[ i ].length; j++ ){
					texts[ indexMap[ i ]][j] = new byte[ entriesLen[ indexMap[ i ]][j] ];
					database.readFully( texts[ indexMap[ i ]][j] );
				}
			final byte setCount = database.readByte();
			final byte glyphCount = database.readByte();

			glyphImages = new Image[ setCount ];
			rowCounts	= new byte	[ setCount ]; 
			offsetsX	= new byte	[ setCount ];
			lineHeights = new byte	[ setCount ];
			offsetsY	= new byte  [ setCount ];
			spacings    = new byte  [ setCount ];
			glyphX		= new short[ setCount ][];
			
			for( int i = 0; i < setCount; i++ ){
				// Each set starts with a length-prefixed image.
				final byte buff[] = new byte[database.readShort()];
				database.readFully( buff );
				glyphImages[i] = Image.createImage( buff, 0, buff.length );
				rowCounts[i]   = database.readByte();
				// Line height is image height divided by row count, for example 48 px over 4 rows
				// gives 12.
				lineHeights[i] = ( byte )( glyphImages[i].getHeight() / rowCounts[i] );
				offsetsX[i]	   = database.readByte();
				offsetsY[i]	   = database.readByte();
				spacings[i]    = database.readByte();
				glyphX[i] = new short[ glyphCount + 2 ];
				for( int j = 0; j < glyphX[i].length; j++ )
					glyphX[i][j] = database.readShort();
			}
			database.close();		
			currentSet = 0;			
			glyphRow  = 1;			
						
		} catch ( Exception e ){};

	}
	
	public final void loadTable(int language) {
		try {
			// The table resource is named after the language's code character.
			DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/" + languages.charAt(language)));
			// tableSize also counts the 650 bytes of offsets, so the row data spans tableSize -
			// 650 bytes.
			short tableSize = input.readShort();
			
			textTable  = new byte[325][];
			int offsetTable[] = new int[325];
			
			// little-endian offsets of the 325 text rows
			for (int i=0; i<325; i++) {
				int low = input.read();
				int high = input.read();

				// For example, low 0x10 and high 0x02 give 0x0210, that is 528.
				offsetTable[i] = (high<<8) | low;
			}
			
			for (int i=0; i<325; i++){
			    int endOffs = 0;
				// A row's length is the next offset minus its own; the last row runs to the end of
				// the row data. Rows are read one after another, so only these differences matter.
				if(i < 324)   endOffs = offsetTable[i+1]; else endOffs = tableSize - 2 * 325;
				textTable[i] = new byte[endOffs-offsetTable[i]];
				input.readFully(textTable[i]);
			}
			input.close();
			
			reversed = false;
			if ("R".equals(decode(textTable[324])))  reversed=true;
		} catch (Exception e) {};
	}

	public static String decode(byte[] bytes)
	{
		StringBuffer sb = new StringBuffer();
		
		for (int i=0; i<bytes.length; i++)
		{
			sb.append((char) (bytes[i] + 27));
		}
		
		return sb.toString();
	}
	
	
	
	public final byte[] getEntry( int language, int indx ){
    	return texts[ language ][ indx ];
    }

	
	
	/** return the width of the text in pixels */ 
	public final int measureWidth( final byte text[] ){
		// Adds each glyph's width plus spacing, then removes the spacing after the last glyph:
		// widths 5 and 6 with spacing 1 give 12.
		int w = 0;

		for( int c = 0; c < text.length; c++ )
			w += getGlyphWidth( text[c] ) + spacings[currentSet];

		w -= spacings[currentSet];

		return w;
	}
	
	public final int getGlyphWidth( final int chr ){
		 // The index is the code minus the space code 5; lower codes have no glyph and measure 0.
		 if( chr >= ' ' - 27 )
            		return glyphX[currentSet][chr - ( ' ' - 27 ) + 1] - glyphX[currentSet][chr - ( ' ' - 27 )];
		return 0;
	}	

	public final int getLineHeight(){
    	return lineHeights[currentSet];

    }

	
	public final int getHeightOf( final int set ){
		return lineHeights[set];

	}

	
	public final int getOffsetX( final int set ){
		return offsetsX[set];
	}

	
	public final int getOffsetY( final int set ){
		return offsetsY[set];
	}

	
	public final byte[][] wrapEntry( final int textRowId, final int size, final int set ){
		return wrap( textTable[ textRowId ], size, set );
	}

	
	public final byte[] getTextRow( final int textRowId ){
		
	    // Id -1 yields an empty array.
	    if( textRowId == -1 )
	        return encode("");

    		return textTable[ textRowId ];
	}
	

	public final byte[][] wrap( final byte text[], final int wrappingSize, final int set ){
		currentSet = set;

		final Vector lines = new Vector();
		int textStart = 0, textEnd = 0, textWidth;

		while( textStart < text.length ){
			int lastSpace = -1; 		
			textWidth = 0;
		
			// Scans until the width reaches the limit, the text ends or a line break (0x46) is
			// met, remembering the last space.
			while( textWidth < wrappingSize && textEnd < text.length && text[ textEnd ] != 0x46 ){
				textWidth += getGlyphWidth( text[ textEnd ]) + spacings[currentSet];
				if( text[textEnd] == ' ' - 27 )	
						lastSpace = textEnd;
				++textEnd;
			}

			// A line break at the very start gives an empty line; the increment steps past that
			// break.
			if( textStart == textEnd ){ 
				lines.addElement( new byte[0] );			
				++textEnd;

			} else {
				// On overflow, or an exact fit that would split a word, the line is cut back to
				// the last space. With no space the line ends mid-word.
				if(( textWidth > wrappingSize || ( textWidth == wrappingSize && textEnd <= text.length - 1 && text[textEnd] != ' ' - 27 && text[textEnd - 1] != ' ' - 27 )) && lastSpace >= 0 )
					textEnd = lastSpace;				
				final byte nextLine[] = new byte[ textEnd - textStart ];

				System.arraycopy( text, textStart, nextLine, 0, textEnd - textStart );
				lines.addElement( nextLine );

				// Skips the break or space that ended the line so the next line does not start
				// with it.
				if( textEnd < text.length && ( text[ textEnd ] == 0x46 || text[ textEnd ] == ' ' - 27))
					++textEnd;
			}
			textStart = textEnd;
		}

		final byte result[][] = new byte[lines.size()][];

		for( int l = 0; l < result.length; l++ )
			result[l] = ( byte[] )lines.elementAt( l );

		return result;
	}	
	
	public static byte[] concat( final byte first[], final byte second[] ){
		final byte result[] = new byte[first.length + second.length];
		int n = 0;
		
		for( int i = 0; i < first.length; i++, n++ )
			result[n] = first[i];
			
		for( int i = 0; i < second.length; i++, n++ )
			result[n] = second[i];
			
		return result;
	}
	
	public final byte[] appendByte( final byte text[], final byte suffix ){
		return concat( text, new byte[]{ suffix } );
	}
	
	public static byte[] concatWithSeparator( final byte first[], final byte second[], final byte sep ){
		final byte result[] = new byte[first.length + second.length + 1];
		int n = 0;
		
		for( int i = 0; i < first.length; i++, n++ )
			result[n] = first[i];
			
		result[n++] = sep;
		
		for( int i = 0; i < second.length; i++, n++ )
			result[n] = second[i];
			
		return result;
	}

	
	public final byte[] concatEntries( final int firstRowId, final int secondRowId, final byte sep ){
		return concatWithSeparator( textTable[ firstRowId ], textTable[ secondRowId ], sep );
	}
	
	public final int drawLines( final Graphics g, final byte lines[][], int x, int y, int anchor, final int lineSpacing ){

		// VCENTER moves up by half the block: 3 lines of height 10 with spacing 2 move up 12 + 6 =
		// 18. The returned y is just below the last line.
		if(( anchor & Graphics.VCENTER ) == Graphics.VCENTER ){
			anchor &= ~Graphics.VCENTER;
			y -= (( lineHeights[currentSet] + lineSpacing ) * ( lines.length >> 1 ));

			if( lines.length % 2 != 0 )
				y -= ( lineHeights[currentSet] + lineSpacing ) >> 1;

		} else if(( anchor & Graphics.BOTTOM ) == Graphics.BOTTOM ){
			anchor &= ~Graphics.BOTTOM;
			y -= ( lineHeights[currentSet] + lineSpacing ) * lines.length;
		}

		for( int l = 0; l < lines.length; l++ ){
			drawText( g, lines[l], x, y, anchor );
			y += lineHeights[currentSet] + lineSpacing;
		}

		return y;
	}

	public final void drawEntry( final Graphics g, final int entryId, final int x, final int y, final int anchor ){
		drawText( g, textTable[ entryId ], x, y, anchor );
	}
	
	/**
	 * Each glyph is drawn by clipping to its cell and drawing the whole image shifted so that
	 * glyph lands at x; the caller's clip is restored afterwards.
	 */
	public final void drawText( final Graphics g, final byte text[], int x, int y, final int anchor ){
		final int 
		origH = g.getClipHeight(),
		origW = g.getClipWidth(),
		origX = g.getClipX(),
		origY = g.getClipY();

		int 
		glyphW;

		if(( anchor & Graphics.RIGHT ) == Graphics.RIGHT )
			x -= measureWidth( text );
		else if(( anchor & Graphics.HCENTER ) == Graphics.HCENTER )
			x -= measureWidth( text ) >> 1;

		if(( anchor & Graphics.VCENTER ) == Graphics.VCENTER )
			y -= getLineHeight() >> 1;
		else if(( anchor & Graphics.BOTTOM ) == Graphics.BOTTOM )
			y -= getLineHeight();

		for( int c = 0; c < text.length; c++ ){
			// Codes below the space code are skipped and take no room.
			if( text[c] >= ' ' - 27 ){
				glyphW = getGlyphWidth( text[c]);
				g.setClip( x, y, glyphW, lineHeights[currentSet] );
				// The image is shifted left by the glyph's start boundary and up by glyphRow line
				// heights.
				g.drawImage( glyphImages[currentSet], x - glyphX[currentSet][text[c] - ( ' ' - 27 )], y - ( glyphRow * lineHeights[currentSet] ), Graphics.LEFT | Graphics.TOP );
				x += glyphW + spacings[currentSet];
			}
		}
		g.setClip( origX, origY, origW, origH );
	}
	
	/** converts a string to glyph codes; spaces become 0x05, line breaks 0x46 */
	public static byte[] encode( final String str ){
		// After upper-casing, bytes below 'a' lose 27 and higher bytes lose 54.
		final byte s[] = str.trim().toUpperCase().getBytes();	
		for( int i = 0; i < s.length; i++ ){
			if( s[i] == ' ' )
				s[i] = 0x05 ;
			else if( s[i] == '|' || s[i] == 0x0A )
				s[i] = 0x46;
			else if( s[i] == 0x0A && i + 1 < s.length && s[i+1] == 0x0D ){
				s[i] = 0x05;
				s[i+1] = 0x46;
			} else {
				if( s[i] < 'a' )
					s[i] -= 27;
				else
                    s[i] -= 54;
			}
		}
		return s;
	}
	
	/**
	 * Entry 5 of each language slot is taken as that language's name.
	 */
	public final byte[][] getLanguageNames(){
		final byte result[][] = new byte[languages.length()][];
		
		for( int i = 0; i < languages.length(); i++ )
			result[i] = getEntry( i, 5 );

		return result;
	}
	
	public final byte[][][] paginateEntry( final int size, final int maxHeight, final int entryId, final int set, final int interline ){
		return paginate( size, maxHeight, getTextRow( entryId ), set, interline );
	}
	
	public final byte[][][] paginate( final int size, final int maxHeight, final byte text[], final int set, final int interline ){
		final byte[][] lines = wrap( text, size, set );
		final int total_lines = lines.length;
		byte[][][] result = null;

		// Lines per page come from the height limit, capped at the line count and raised to at
		// least 1.
		int entriesPerPage = maxHeight / ( getHeightOf( set ) + interline );
		if( total_lines < entriesPerPage ) entriesPerPage = total_lines;
		if( entriesPerPage < 1 ) entriesPerPage = 1;

		// For example, 7 lines at 3 per page give gap 1 and 3 pages holding 3, 3 and 1 lines; no
		// lines give one empty page.
		final int gap = total_lines % entriesPerPage;
		int pageCount = total_lines / entriesPerPage, k = 0, i = 0, j = 0;
		if( gap > 0 || total_lines == 0 ) ++pageCount;

		( result = new byte[pageCount][][] )[0] = new byte[Math.min( entriesPerPage, total_lines )][];

		while( k < total_lines ){
			// Starts a new page when the current one is full; the last page is sized to the gap
			// when it is not zero.
			if( i > entriesPerPage - 1 ){
				++j;
				i = 0;
				if( j < pageCount - 1 )
					result[j] = new byte[entriesPerPage][];
				else if( gap != 0 || pageCount <= 0 )
					result[j] = new byte[gap][];
				else 
					result[j] = new byte[entriesPerPage][];
			}
			result[j][i++] = lines[k++];
		}

		return result;
	}
}
