/*
 * Parses a packed sprite or font resource into tile sizes, cell placements, groups of cells,
 * animation frames, per-layer palettes and compressed pixel data, then decodes tiles into 4444
 * ARGB shorts and draws them. parseData must run first. renderLayer or cacheLayer can then
 * pre-decode tiles, either into one packed sheet per layer or into one buffer per tile. Drawing
 * runs drawFrameCell, drawFrame, drawCellInGroup and drawCell, which uses a cached buffer when
 * present and otherwise decodes on the fly. currentLayer chooses the palette and cache for every
 * decode and draw. Text layout writes into static arrays shared by all instances, and drawText
 * reads them straight after.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

final class TileMap
{

	// Width of the packed layer cache
	private static final int CACHE_W = 115;
	
	/**
	 * Number of tiles; it bounds every index into the tile size arrays and into pixelOffsets.
	 */
	int tileCount;
	
	/**
	 * A width byte of -1 (255 unsigned) marks a tile with no pixel entry: the parser skips six
	 * bytes for it, leaves its height 0, and drawCell returns early for it.
	 */
	byte[] tileWidths;
	byte[] tileHeights;
	
	/**
	 * Group s owns groupSizes[s] consecutive 4-byte cellData entries starting at entry
	 * groupStarts[s].
	 */
	byte[] groupSizes;	
	short[] groupStarts;
	/**
	 * Four bytes per group: signed x offset, signed y offset, unsigned width and unsigned height,
	 * read by computeGroupRect.
	 */
	byte[] groupBounds;
	
	/**
	 * Indexed by the flip flags; drawPixelBlock only ever indexes it with 0 or 2.
	 */
	static int[] transformOffsets = { 0, 8192, 16384, 24576 };

	/**
	 * Four bytes per placement: tile index, signed x offset, signed y offset, and flip bits in the
	 * low nibble of the last byte.
	 */
	byte[] cellData;
	
	/**
	 * Animation i has animationLengths[i] sub-frames, starting at entry frameStarts[i] of
	 * frameData.
	 */
	byte[] animationLengths;
	
	short[] frameStarts;
		
	/**
	 * Five bytes per sub-frame: group index, one byte not read here, signed x and y offsets, and
	 * flip bits in the low nibble of byte 4.
	 */
	byte[] frameData;
	
	/**
	 * One palette per layer; the outer array has room for 16 layers whatever layerCount is.
	 */
	int[][] paletteTables;
	
	int layerCount;
	
	/**
	 * Chooses the palette used by decodeCellPixels and the caches read by drawCell.
	 */
	int currentLayer;
	/**
	 * Set when any 16-bit palette entry has an alpha nibble below 0xF; it is passed to drawPixels.
	 */
	boolean hasTransparency;


	short pixelFormat;
	byte[] pixelData;
	/**
	 * Start of each tile's bytes in pixelData; they are stored as shorts and read with & 0xFFFF,
	 * so offsets reach at most 65535.
	 */
	short[] pixelOffsets;

	/**
	 * Per-layer, per-tile decoded buffers and their sizes, filled by buildCellCache.
	 */
	short[][][] cachedCells;
	int[][] cachedWidths;
	int[][] cachedHeights;
	/**
	 * One packed sheet per layer, CACHE_W pixels wide; layerCellX/Y hold each tile's top-left
	 * corner, indexed by tile minus layerFirst.
	 */
	short[][] layerCache;
	int[] layerCacheWidths;
	int[] layerCacheHeights;
	int[][] layerCellX;
	int[][] layerCellY;	
	int[] layerFirst;
	int[] layerLast;

	/**
	 * Results of layoutText, static and so shared by every instance; the arrays hold 250 entries.
	 */
	static int maxLineWidth;
	static int lineY;
	static int charCount;
	static int[] charX = new int[250];
	static int[] charY = new int[250];
	static byte[] charIndex = new byte[250];
	static byte[] lineBuffer = new byte[250];
	
	/**
	 * Maps a character byte to the group that draws it.
	 */
	byte[] charMap;
	private int lineSpacing = 0;
	
	/**
	 * When not negative, these limit layout to the character range startIndex to endIndex.
	 */
	static int startIndex = -1;
	static int endIndex = -1;
	

	/**
	 * All counts are 16-bit little-endian, low byte first. Sections are read in order: tile sizes,
	 * cells, groups, frames, animations, palettes, pixels. Any exception, such as running off the
	 * end of a short array, ends parsing and leaves the fields read so far.
	 */
	final void parseData(byte[] data, int pointer)
	{
		try
		{
			// Skip the header bytes
			pointer++;				
			pointer++;		
			
			pointer++;
			pointer++;
			
			pointer++;
			pointer++;

			
			// For example, bytes 0x2C 0x01 give 44 + 256 = 300 tiles.
			tileCount = (data[pointer++] & 0xFF) + ((data[pointer++] & 0xFF) << 8);
			
			if(tileCount > 0)
			{
				tileWidths = new byte[tileCount];
				tileHeights = new byte[tileCount];
				
				for(int t = 0; t < tileCount; ++t)
				{
					tileWidths[t] = data[pointer++];
					
					if(tileWidths[t] == -1)
					{
						pointer += 6;
					}
					else
					{
						tileHeights[t] = data[pointer++];
					}
				}
			}
			
			
			int cellCount;
			
			if((cellCount = (data[pointer++] & 0xFF) + ((data[pointer++] & 0xFF) << 8)) > 0)
			{
				// Four bytes per cell, so 10 cells copy 40 bytes.
				cellData = new byte[cellCount << 2];
				System.arraycopy(data, pointer, cellData, 0, cellData.length);
				pointer += cellData.length;
			}
			
			int groupCount;
			
			if((groupCount = (data[pointer++] & 0xFF) + ((data[pointer++] & 0xFF) << 8)) > 0)
			{
				groupSizes = new byte[groupCount];
				groupStarts = new short[groupCount];
				for(int s = 0; s < groupCount; ++s)
				{
					groupSizes[s] = data[pointer++];
					// Each group header has one byte that is skipped.
					pointer++;
					groupStarts[s] = (short)((data[pointer++] & 0xFF) + ((data[pointer++] & 0xFF) << 8));
				}
				
				int boundsBytes = groupCount << 2;
				groupBounds = new byte[boundsBytes];
				for(int i = 0; i < boundsBytes; ++i)
				{
					groupBounds[i] = data[pointer++];
				}
			}
			
			
			int frameDataCount;
			
			if((frameDataCount = (data[pointer++] & 0xFF) + ((data[pointer++] & 0xFF) << 8)) > 0)
			{
				// Five bytes per frame entry.
				frameData = new byte[ frameDataCount * 5];
				System.arraycopy(data, pointer, frameData, 0, frameData.length);
				pointer += frameData.length;
			}
			
			int animationCount;
			
			if((animationCount = (data[pointer++] & 0xFF) + ((data[pointer++] & 0xFF) << 8)) > 0)
			{
				animationLengths = new byte[animationCount];
				frameStarts = new short[animationCount];
	
				for(int i = 0; i < animationCount; ++i)
				{
					animationLengths[i] = data[pointer++];

					// Each animation header has one byte that is skipped.
					pointer++;
	
					frameStarts[i] = (short)((data[pointer++] & 0xFF) + ((data[pointer++] & 0xFF) << 8));
					
				}
			}
			
			// Without tiles there is nothing to decode, so the palette and pixel sections are not
			// read.
			if(tileCount <= 0)
			{
				return;
			}
			
			// Only format 17476 reads palette bytes; with any other format the layer palettes stay
			// zero-filled.
			short format = (short) ((data[pointer++] & 0xFF) + ((data[pointer++] & 0xFF) << 8));
			
			layerCount = data[pointer++] & 0xFF;
			
			int colorCount;

			
			// One byte cannot hold 256, so 0 stands for a full 256-colour palette.
			if((colorCount = data[pointer++] & 0xFF) == 0)
			{
				colorCount = 256;
			}
								 
			paletteTables = new int[16][];
			for(int l = 0; l < layerCount; ++l)
			{
				
				paletteTables[l] = new int[colorCount];

				// 16-bit palette entries
				if (format == 17476) 
				{
					for(int c = 0; c < colorCount; ++c)
					{
						int pColor;
						int color;
						// The top nibble is the alpha of a 4444 ARGB value.
						color = (pColor = (data[pointer++] & 0xFF) + ((data[pointer++] & 0xFF) << 8)) & 0xF000; 
						
						if (color != 0xF000) 
						{
							hasTransparency = true;
						}
						// The short cast sign-extends into the int table; decoding casts back to
						// short, so the 16 bits come out unchanged.
						paletteTables[l][c] = (short)(pColor & 0xFFFF);
					}
				}	
				
				
			}
			
			
				pixelFormat = (short)((data[pointer++] & 0xFF) + ((data[pointer++] & 0xFF) << 8));
				
				if(tileCount > 0)
				{
					pixelOffsets = new short[tileCount];
					int total = 0;
					// The first pass walks the size prefixes to sum them and record offsets, so
					// pixelData is allocated once; for sizes 10, 6 and 20 the offsets are 0, 10
					// and 16, and the total is 36. The second pass copies.
					int tmpPointer = pointer;
					for (int f = 0; f < tileCount; ++f) 
					{
						int size = (data[tmpPointer++] & 0xFF) + ((data[tmpPointer++] & 0xFF) << 8);
						pixelOffsets[f] = (short)total;
						tmpPointer += size;
		
						total += size;
					}	
					
					pixelData = new byte[total];
						
					for(int f = 0; f < tileCount; ++f) 
					{
						int size = (data[pointer++] & 0xFF) + ((data[pointer++] & 0xFF) << 8);
						System.arraycopy(data, pointer, pixelData, pixelOffsets[f] & 0xFFFF, size);
						pointer += size; 
					}
					
				}
		}
		catch(Exception e)
		{
			return;
		}

		
		
	}
	

	
	/**
	 * Caches the decoded cells of a layer, either packed into one shared
	 * buffer or as one buffer per cell.
	 */
	final void renderLayer(int layer, int first, int last, int sourceLayer, boolean bUsePixelPacketManager)
	{
		// The packed path ignores sourceLayer.
		if(bUsePixelPacketManager) {
			buildLayerCache(layer, first, last, sourceLayer);
		} else {
			buildCellCache(layer, first, last, sourceLayer);
		}
		
	}
	
	/**
	 * Packs tiles first..last into one sheet for the layer. The sheet is built only once: after
	 * that, layerCache[layer] is non-null and later calls do nothing. A last of -1 means up to the
	 * final tile.
	 */
	private void buildLayerCache(int layer, int first, int last, int sourceLayer)
	{
		
						
		if(tileCount == 0)
		{	
			return;
		}
		
		
		if(last == -1)
		{
			last = tileCount - 1;
		}
		
		
		// Allocate the arrays
		if(layerCache == null)
		{			
			// Sized by layerCount on first use, so layer must be below layerCount.
			layerCache = new short[layerCount][];
			layerCacheWidths = new int[layerCount];
			layerCacheHeights = new int[layerCount];
			layerCellX = new int[layerCount][];
			
			layerCellY = new int[layerCount][];
			layerFirst = new int[layerCount];
			layerLast = new int[layerCount];			
		}		
		
		if(layerCache[layer] == null)
		{
			
			layerCellX[layer] = new int[last-first+1];
			layerCellY[layer] = new int[last-first+1];
			
			layerFirst[layer] = first;
			layerLast[layer] = last;
			
			
			// Height of the packed cache
			int largestCellsSum = 0;
			int x = 0;
			int y = 0;
			
			
			int largestCell = 0;
			int curY = 0;
			int curCell = 0;
			int[] cellOrder = new int[last - first + 1];
			
			int storeCurrentLayer = currentLayer;
			// Switched so that decodeCellPixels uses this layer's palette; it is restored at the
			// end.
			currentLayer = layer;

			for (int i = 0; i < cellOrder.length; ++i) {
				cellOrder[i] = i;
			}
			
			// Sort them from tallest to shortest
			for (int i = 0; i < (cellOrder.length-1); ++i) {
				largestCell = i;
				for (int j = i+1; j < cellOrder.length; ++j) {
					if( tileHeights[cellOrder[largestCell] + layerFirst[layer]]  < tileHeights[cellOrder[j]+ layerFirst[layer]] )
					{
						largestCell = j;
					}
				}
								
				if ( largestCell != i ) {
					curCell = cellOrder[i];
					cellOrder[i] = cellOrder[largestCell];
					cellOrder[largestCell] = curCell;
				}
			}
							
			// Calculate the cell positions in rows of CACHE_W pixels
			for (int i = 0; i < cellOrder.length; ++i) {				
				
				int cellIndex = cellOrder[i] + layerFirst[layer];
				
				int cellWidth = tileWidths[cellIndex];
				int cellHeight = tileHeights[cellIndex];
				// Widths are read signed here, so the -1 marker and any width above 127 are
				// skipped.
				if(cellWidth > 0 && cellHeight > 0)
				{
					
					// The row wraps when the tile would reach column CACHE_W. With widths 60, 60,
					// 30 and heights 10, 8, 8, the tiles land at (0,0), (0,10) and (60,10), and
					// the sheet is 18 rows tall.
					if( x + cellWidth >= CACHE_W ) {						
						x = 0;
						
						y += curY;
						curY = 0;
						
					}
					
					layerCellX[currentLayer][cellOrder[i]] = x;
					layerCellY[currentLayer][cellOrder[i]] = y;
					
					x += cellWidth;	

					if ( cellHeight > curY ) {
						curY = cellHeight;
					}
				}
			}
			
			// The height of the last row is added because it is not yet in y.
			largestCellsSum = y + curY;
			
			short[] cacheData = new short[CACHE_W * largestCellsSum];
	
				
			// Copy the cells into their places in the cache
			for( int cell = first; cell <= last; ++cell )
			{
											
				int cellWidth = tileWidths[cell];
				int cellHeight = tileHeights[cell];
				
				short[] decodedCellData = null;
				
				if ( cellWidth > 0 && cellHeight > 0 ) {
					decodedCellData = decodeCellPixels(cell, 0);
				} else {
					continue;
				}
				
				if ( decodedCellData != null ) {
	
					for ( y = 0; y < cellHeight; ++y )
					{								
						for ( x = 0; x < cellWidth; ++x) {
							
							// The decoded buffer has row stride cellWidth, and the sheet has row
							// stride CACHE_W.
							cacheData[	(((layerCellY[currentLayer][cell - layerFirst[layer]]+y) * CACHE_W) + layerCellX[currentLayer][cell - layerFirst[layer]])+x ] =  decodedCellData[ ((y*cellWidth)+x) ] ;
						}
						
					}						
				}
				
			}
			layerCache[currentLayer] = cacheData;
			
			layerCacheWidths[currentLayer] = CACHE_W;
			layerCacheHeights[currentLayer] = largestCellsSum;
						
			currentLayer = storeCurrentLayer;
						
		}
		
		
	}

	
	/**
	 * Decodes tiles first..last into one buffer each. With sourceLayer >= 0 it shares the other
	 * layer's arrays by reference instead of decoding. Tiles already cached, zero-sized tiles and
	 * -1 markers are skipped, and a null decode leaves the slot empty.
	 */
	private void buildCellCache(int layer, int first, int last, int sourceLayer)
	{		
						
		if(tileCount == 0)
		{
			return;
		}
		
		if(last == -1)
		{
			last = tileCount - 1;
		}
		
		
		// Allocate the arrays
		if(cachedCells == null)
		{			
			cachedCells = new short[layerCount][][];
			cachedWidths = new int[layerCount][];
			cachedHeights = new int[layerCount][];
		}
		
		if(cachedCells[layer] == null)
		{
			// Sized by tileCount, so the tile number indexes the slot directly.
			cachedCells[layer] = new short[tileCount][];
			cachedWidths[layer] = new int[tileCount];
			cachedHeights[layer] = new int[tileCount];
		}		
		
		if(sourceLayer >= 0)
		{
			// copy from another layer
			for(int cell = first; cell <= last; ++cell)
			{
				cachedCells[layer][cell] =  cachedCells[sourceLayer][cell];
				cachedWidths[layer][cell] =  cachedWidths[sourceLayer][cell];
				cachedHeights[layer][cell] =  cachedHeights[sourceLayer][cell];
			}
		}
		else
		{

			int storeCurrentLayer = currentLayer;
			currentLayer = layer;
			
			for(int cell = first; cell <= last; ++cell)
			{
											
				int cellWidth = tileWidths[cell];
									
				if(cellWidth != -1 && cachedCells[layer][cell] == null)
				{
					int cW, cH;								
					cW = tileWidths[cell] & 0xFF;
					cH = tileHeights[cell] & 0xFF;
					
					short[] decodedCellData = null;
					
					if ( cW != 0 && cH != 0 ) {
						decodedCellData = decodeCellPixels(cell, 0);
					} else {
						continue;
					}

					if ( decodedCellData != null ) {
						cachedCells[layer][cell] = decodedCellData;
						cachedWidths[layer][cell] = cW;
						cachedHeights[layer][cell] = cH;
					}
					
				}
				
			}
			
			currentLayer = storeCurrentLayer;

		}
		
	}


	/**
	 * Decodes the whole layer, then frees the palettes and pixel data. After that,
	 * decodeCellPixels returns null, so only tiles cached by then can be drawn.
	 */
	final void cacheLayer(int layer, boolean bUsePixelPacketManager) 
	{
		
		renderLayer(layer, 0, -1, -1, bUsePixelPacketManager);
		clearCache();
	
	}

	
	final void clearCache()
	{
		paletteTables = null;
		pixelData = null;
		pixelOffsets = null;
	}
	
	/**
	 * False after clearCache, or when parsing stopped before the pixel section.
	 */
	final boolean hasPixelData() {
		if(pixelData != null) {
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Drops one tile from the current layer's per-tile cache, so it is decoded again the next time
	 * it is drawn or built; the cache for currentLayer must already exist.
	 */
	final void clearCachedCell(int cell) {		
		cachedCells[currentLayer][cell] = null;
	}
	
	/**
	 * Decodes every tile of a group into layerNum's per-tile cache; tiles already cached are
	 * skipped, so clearCachedCell is needed first to refresh one.
	 */
	final void updateGroupCells(int group, int layerNum) {
		int size = groupSizes[group] & 0xFF;
		for(int i = 0; i < size; ++i)
		{
			int temp = (groupStarts[group] + i) << 2;
			int cell = cellData[temp] & 0xFF;
			
			buildCellCache(layerNum, cell, cell, -1);

		}
	}

	
	

	final int getAnimationLength(int animation)
	{
		return animationLengths[animation] & 0xFF;
	}
	
	final int getLineAdvance()
	{
		// This is the tile of the first cell entry plus the spacing, the same advance layoutText
		// adds for each line.
		return lineSpacing + (tileHeights[cellData[0]] & 0xFF);
	}
	
	
	/**
	 * Returns the group that the sub-frame draws, the first byte of its entry in the frame data.
	 */
	final int getFrameGroup(int index, int subFrame)
	{
		int temp = (frameStarts[index] + subFrame) * 5;
		return frameData[temp] & 0xFF;
	}
	
	
	
	
	/**
	 * Computes the boundaries of the frame in 8.8 fixed point format.
	 * 
	 * If flipping is required, calculates the positions in the flipped frame.
	 */
	final void computeFrameBounds(int[] coords, int index, int subFrame, int x, int y, int transform, int rotPosX, int rotPosY)
	{			
		// The frame's own offset moves the rotation point only when bit 5 of transform is set.
		int temp = (frameStarts[index] + subFrame) * 5;			
		
		index = frameData[temp] & 0xFF;	
		
		if((transform & (1 << 5)) != 0)
		{
			if((transform & 1) != 0)
			{
				rotPosX += frameData[temp+2];
			}
			else
			{
				rotPosX -= frameData[temp+2];
			}
			
			if((transform & 2) != 0)
			{
				rotPosY += frameData[temp+3];
			}
			else
			{
				rotPosY -= frameData[temp+3];
			}
		}
		
		// The frame's flip nibble is XORed with the caller's, so two flips on the same axis
		// cancel.
		computeGroupRect(coords, index, x, y, transform ^ (frameData[temp+4] & 0xF), rotPosX, rotPosY);
		
	}
	

	
	/**
	 * Writes left, top, right and bottom in 8.8 fixed point; x and y arrive fixed point and the
	 * pixel values are shifted by 8. With offsetX -4, width 16 and no flip, rotPosX becomes 4, so
	 * left = x - 1024 and right = left + 4096; with a horizontal flip, rotPosX becomes -4 + 16 =
	 * 12.
	 */
	private void computeGroupRect(int[] coords, int index, int x, int y, int transform, int rotPosX, int rotPosY)
	{
		
		index <<= 2;
		
		byte offsetX = groupBounds[index++];
		byte offsetY = groupBounds[index++];
			
		int width = groupBounds[index++] & 0xFF;
		int height = groupBounds[index] & 0xFF;		
		
		// handle the rotation point
		if((transform & 1) != 0)
			rotPosX += offsetX + width;
		else
			rotPosX -= offsetX;
		
		if((transform & 2) != 0)
			rotPosY += offsetY + height;
		else
			rotPosY -= offsetY;
		
		// SCALE x
		coords[0] = x - (rotPosX<<8);
		// SCALE y
		coords[1] = y - (rotPosY<<8);		
		// SCALE width
		coords[2] = coords[0] + (width<<8);
		// SCALE height
		coords[3] = coords[1] + (height<<8);
		
	}
	
	
	final void drawFrameCell(Graphics g, int index, int subFrame, int x, int y, int transform, int rotPosX, int rotPosY)
	{

		int temp = (frameStarts[index] + subFrame) * 5;
		
		
		index = frameData[temp] & 0xFF;
				
		// Unlike computeFrameBounds, the frame offset is always applied here.
		if((transform & 1) != 0)
		{
			rotPosX += frameData[temp+2];
		}
		else
		{
			rotPosX -= frameData[temp+2];
		}
		
		if((transform & 2) != 0)
		{
			rotPosY += frameData[temp+3];
		}
		else
		{
			rotPosY -= frameData[temp+3];
		}
		
		drawFrame(g, index, x-rotPosX, y-rotPosY , transform ^ (frameData[temp+4] & 0xF), rotPosX, rotPosY);
		
		
	}

	
	/**
	 * Cells are drawn in list order, so later cells cover earlier ones; rotPosX and rotPosY are
	 * not used.
	 */
	final void drawFrame(Graphics g, int group, int x, int y, int comboMode, int rotPosX, int rotPosY)
	{
		int size = groupSizes[group] & 0xFF;
		for(int i = 0; i < size; ++i)
		{
			drawCellInGroup(g, group, i, x, y, comboMode);
		}
		
	}
	
	
	private void drawCellInGroup(Graphics g, int group, int cell, int x, int y, int comboMode)
	{
		
		int temp = (groupStarts[group] + cell) << 2;
		int transform = cellData[temp+3] & 0xFF;
		int cellnum = cellData[temp] & 0xFF;
		
		// When mirrored, the offset and tile width are subtracted so the tile mirrors about the
		// group origin: with offset 5, width 10 and x 100, the tile spans 105..115 unflipped and
		// 85..95 flipped.
		if((comboMode & 1) != 0)
		{
			x -= (tileWidths[cellnum] & 0xFF) + cellData[temp+1];
		}
		else
		{
			x += cellData[temp+1];
		}
		
		
		if((comboMode & 2) != 0)
		{
			y -= (tileHeights[cellnum] & 0xFF) + cellData[temp+2];
		}
		else
		{
			y += cellData[temp+2];
		}
		
		drawCell(g, cellnum, x, y , comboMode ^ (transform & 0xF));		
		
	}
	
	
	/**
	 * The packed sheet is checked first; if the current layer also has per-tile arrays, that slot
	 * replaces the result, even when it is null, and a null result is then decoded on the fly
	 * without being cached.
	 */
	private void drawCell(Graphics g, int cellnum, int x, int y, int transform)
	{	
					
		int cW = 0;
		int cH = 0;
		
		boolean bPixelPacketManager = false;
		
		cW = tileWidths[cellnum] & 0xFF;
		cH = tileHeights[cellnum] & 0xFF;
		
		// A width of 255 marks a cell without pixel data
		if(cW == 255)
		{
			return;
		}
		
		short[] rgbData = null;
		int dataW = 0;
		int dataH = 0;
		int offset = 0;

			
		// Check if it exists in the layerCache first
		if(layerCache != null && layerCache[currentLayer] != null) {
			
			if(layerFirst[currentLayer] <= cellnum && cellnum <= layerLast[currentLayer]) {
				rgbData = layerCache[currentLayer];
				dataW = layerCacheWidths[currentLayer];
				dataH = layerCacheHeights[currentLayer];
				// where the cell sits in the packed cache
				offset = layerCellY[currentLayer][cellnum - layerFirst[currentLayer]] * dataW + layerCellX[currentLayer][cellnum - layerFirst[currentLayer]];
				
				bPixelPacketManager = true;
				
			}
			
		} 
		
		// Check if it exists in the cachedCells.
		if(cachedCells != null && cachedCells[currentLayer] != null) {
			rgbData = cachedCells[currentLayer][cellnum];
			dataW = cachedWidths[currentLayer][cellnum];
			dataH = cachedHeights[currentLayer][cellnum];
			offset = 0;
		}
				
		if(rgbData == null)
		{
			
			// decode the cellnum on the fly
			
			short[] decodedCellData = decodeCellPixels(cellnum, 0);
			
			if ( decodedCellData == null ) {
				return;
			}
			
			drawPixelBlock(g, decodedCellData, x, y, cW, cH, transform, hasTransparency);
			return;
			
		}
		
		// Check if we need to flip the image.
		if ( transform != 0 || bPixelPacketManager) {		        
			PixelPacketManager.drawTransformedPixels(g, rgbData, offset, dataW, cW, cH, transformOffsets[transform], x, y);
		} else {
			PixelPacketManager.drawPixels(g, rgbData, x, y, dataW, dataH);
		}
		
		return;
		
	}


	/**
	 * Decodes the cell's pixels through the current layer's palette, starting
	 * at the given offset. The buffer is padded to a multiple of 8 pixels.
	 */
	final short[] decodeCellPixels(int cellnum, int offset)
	{
		// Returns null once clearCache has run.
		if(pixelData == null || pixelOffsets == null) {
			return null;
		}
		
		int cW, cH;
		
		cW = tileWidths[cellnum] & 0xFF;
		cH = tileHeights[cellnum] & 0xFF;		
			
			int totalPixels = cW*cH;
			
			// The 4-, 2- and 1-bit loops write 2, 4 or 8 pixels per byte and can overshoot max, so
			// the buffer is rounded up: 5x3 = 15 pixels becomes 16.
			if (totalPixels % 8 != 0) {
				totalPixels = (totalPixels/8+1)*8;
			}
			
			short outFrame[] = new short[totalPixels];
			
		int[] palTable;
		if((palTable = paletteTables[currentLayer]) == null){
			return null;
		}
		
		byte data[] =  pixelData;
		int pointer = pixelOffsets[cellnum] & 0xFFFF;
		
		int max = offset + (cW * cH);
		
		// run-length encoded
		if(pixelFormat == 10225) 
		{
			while(offset < max)
			{
				
				int pixelVal;
				int repeatCnt;
				
				// A byte above 127 gives a run of byte minus 128 copies of the next byte's colour;
				// any other byte is itself a palette index for one pixel. So 0x83 0x05 gives three
				// pixels of colour 5.
				if((repeatCnt = data[pointer++] & 0xff) > 127)
				{
					
					pixelVal = palTable[data[pointer++] & 0xff];
					repeatCnt -= 128;
					while(repeatCnt-- > 0)
					{
						outFrame[offset++] = (short)pixelVal;
					}
					
				}
				else
				{
					
					outFrame[offset++] = (short)palTable[repeatCnt];
					
				}
				
			}
		}
		// 4 bits per pixel
		else if(pixelFormat == 5632) 
		{
			
			while(offset < max)
			{
					// The high nibble is the left pixel.
					outFrame[offset++] = (short)palTable[(data[pointer] >> 4) & 0x0f];
					outFrame[offset++] = (short)palTable[data[pointer] & 0x0f];
					pointer++;
				
			}
			
			
		}
		// 2 bits per pixel
		else if(pixelFormat == 1024) 
		{
			
			while(offset < max)
			{
				
				outFrame[offset++] = (short)palTable[(data[pointer] >> 6) & 0x03];
				outFrame[offset++] = (short)palTable[(data[pointer] >> 4) & 0x03];
				outFrame[offset++] = (short)palTable[(data[pointer] >> 2) & 0x03];
				outFrame[offset++] = (short)palTable[data[pointer] & 0x03];
				pointer++;
				
			}
			
			
		}
		// 1 bit per pixel
		else if(pixelFormat == 512) 
		{
			
			while(offset < max)
			{				
				
				outFrame[offset++] = (short)palTable[(data[pointer] >> 7) & 0x01];
				outFrame[offset++] = (short)palTable[(data[pointer] >> 6) & 0x01];
				outFrame[offset++] = (short)palTable[(data[pointer] >> 5) & 0x01];
				outFrame[offset++] = (short)palTable[(data[pointer] >> 4) & 0x01];
				outFrame[offset++] = (short)palTable[(data[pointer] >> 3) & 0x01];
				outFrame[offset++] = (short)palTable[(data[pointer] >> 2) & 0x01];
				outFrame[offset++] = (short)palTable[(data[pointer] >> 1) & 0x01];
				outFrame[offset++] = (short)palTable[data[pointer] & 0x01];
				pointer++;
				
			}
			
		}
		// one byte per pixel
		else if(pixelFormat == 22018) 
		{
			while(offset < max)
			{
				outFrame[offset++] = (short)palTable[data[pointer++] & 0xff];
			}
			
			
		}
		
		// With a format not listed above, the buffer comes back all zero.
		return outFrame;
	}
	
	
	
	final void setLayerIndex(int layerNum)
	{
		// Negative values are ignored, so the current layer stays as it was.
		if(layerNum >= 0)
		{
			currentLayer = layerNum;
		}
	}
	
	final void setLineSpacing(int spacing) {
		lineSpacing = spacing;
	}
	
	
	/**
	 * Computes glyph positions into the static arrays. When a line passes maxWidth, it turns the
	 * last space into a newline in a copy and lays out again from there. For the shared
	 * PixelPacketManager.textSource, only textSource_Actual_Size bytes count.
	 */
	final void layoutText(byte[] text, int align, int maxWidth)
	{
		
						
		int len = text.length;
		if ( text == PixelPacketManager.textSource ) {
			len = PixelPacketManager.textSource_Actual_Size;
		}
		
						
		maxLineWidth = 0;
		lineY = 0;
		
		int curX = 0;
		
		
		if(maxWidth > 0)
		{
			// Work on a copy, since line breaks get written into the text
			System.arraycopy(text, 0, lineBuffer, 0, len);
			text = lineBuffer;
			
		}
		
		int textStart = startIndex >= 0 ? startIndex : 0;
		int textEnd = endIndex >= 0 ? endIndex : len;
		int c = 0;
		
		// first character of the current line
		int lineStartChar = 0;
		// position of the last space or line break
		int breakPos = textStart;
		// x and character count at that position
		int breakX = 0;
		int breakChar = 0;
		// position of the last inserted line break
		int lastBreak = breakPos;
		
		// The loop runs to textEnd inclusive, and that extra step acts as a newline, so the last
		// line is aligned and measured too.
		for(int i = textStart; i <= textEnd; ++i)
		{
			int letter = '\n';
			
			if(i < textEnd)
			{
				letter = text[i] & 0xFF;
			}
			
			
			// Do we need a newline?
			if(maxWidth > 0 && curX > maxWidth && breakPos != lastBreak && text[breakPos] != '\n')
			{
				// insert line break at the last space and lay out the rest again
				curX = breakX;
				text[breakPos] = '\n';
				
				// Setting i to breakPos - 1 makes the next step read the new newline, closing the
				// line at width breakX. c is rolled back, so the glyphs after the space are laid
				// out again on the next line.
				i = breakPos - 1;
				c = breakChar;
				
				lastBreak = breakPos;
				
				continue;
			}
			
			if(letter > ' ')
			{
				letter = charMap[letter] & 0xFF;
				
				// Store the position for this letter in the buffers.
				charX[c] = curX;
				charY[c] = lineY;
				charIndex[c] = (byte)letter;
				++c;
				
				// The advance is the width of the tile used by the glyph group's first cell, plus
				// the x offset byte of cellData entry 0 as spacing.
				curX += tileWidths[cellData[groupStarts[letter] << 2] & 0xFF] + cellData[1];
			}
			else if(letter == ' ')
			{
				breakPos = i;
				
				breakX = curX;
				
				// A space advances by the width of the tile used by cellData entry 0.
				curX += tileWidths[cellData[0]] & 0xFF;
				
				breakChar = c;
			}
			else if(letter == '\n')
			{
				// Right alignment shifts the line left by its full width so it ends at x; centring
				// shifts it by half.
				if((align & Graphics.RIGHT) != 0)
				{
					for(int j = lineStartChar; j < c; ++j)
					{
						charX[j] -= curX;
					}
				}
				else if((align & Graphics.HCENTER) != 0)
				{
					for(int j = lineStartChar; j < c; ++j)
					{
						charX[j] -= (curX >> 1);
					}
				}
				
				if(curX > maxLineWidth)
				{
					maxLineWidth = curX;
				}
				
				curX = 0;
				
				lineY += lineSpacing + (tileHeights[cellData[0]] & 0xFF);
				
				breakPos = i;
				
				breakX = 0;
				
				breakChar = c;
				
				lineStartChar = c;
			}
			
		}
		
		charCount = c;
		
		// lineY includes the final line, so bottom alignment puts the last line's bottom at y.
		if((align & Graphics.BOTTOM) != 0)
		{
			for(int i = 0; i < c; ++i)
			{
				charY[i] -= lineY;
			}
		}
		else if((align & Graphics.VCENTER) != 0)
		{
			for(int i = 0; i < c; ++i)
			{
				charY[i] -= lineY >> 1;
			}
		}
		
	}
	
	
	/**
	 * The static arrays are read right after layout, so no other layout can run in between.
	 */
	final void drawText(Graphics g, byte[] text, int x, int y, int align, int maxWidth)
	{
		
		
		layoutText(text, align, maxWidth);
			
		
		
		for(int index = 0; index < charCount; ++index)
		{
			drawFrame(g, charIndex[index] & 0xFF, x + charX[index], y + charY[index], 0, 0, 0);
		}
		
		
	}


	/**
	 * Draws a block of 4444 ARGB shorts through the Nokia DirectGraphics API. Bit 0 of comboMode
	 * mirrors the rows in place, so the caller's buffer is changed, and bit 1 flips it top to
	 * bottom as it is drawn; any exception from drawPixels is swallowed and nothing is drawn.
	 */
	private static void drawPixelBlock(Graphics g, short rgba[], int x, int y, int width, int height, int comboMode, boolean hasTransparency)
	{
    	
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int ptr = 0;
        int end = 0;

        // Mirror each row in place
        if((comboMode & 1) != 0)
		{
			ptr = 0;				
			end = width - 1;

			int mid = width / 2;
			
			short swap;
			
			for(int j = 0; j < height; ++j)
			{					
				for(int k = 0; k < mid; ++k)
				{
					swap = rgba[ptr];
					rgba[ptr] = rgba[end];
					rgba[end--] = swap;
					++ptr;					
				}
	            // After mid swaps, ptr sits at the middle of the row; adding width - mid reaches
	            // the next row. For width 5, ptr goes from 2 to 5, and end becomes 9.
	            ptr += width - mid;
	            end = ptr + width - 1;
			}
			
		}
        
        try {
        	// comboMode & 2 is 0 or 2, so only those two entries are used.
        	dg.drawPixels(rgba, hasTransparency, 0, width, x, y, width, height, transformOffsets[comboMode & 2], DirectGraphics.TYPE_USHORT_4444_ARGB);
        } 
        catch (Exception e)
        {
        }
        
	}
	
	/**
	 * Returns a copy of the current layer's palette, so edits to the copy leave the table alone;
	 * the palettes must still exist, that is, cacheLayer or clearCache must not have run yet.
	 */
	public final int[] getPaletteCopy() {
		int[] palTbl = new int[paletteTables[currentLayer].length];
		System.arraycopy(paletteTables[currentLayer], 0, palTbl, 0, palTbl.length);
		return palTbl;
	}

}
