package valdetor.email.editor.viewers;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;

import javax.swing.JPanel;

import valdetor.util.Debug;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Paints at most MAX_ROWS by MAX_COLS cells of the first sheet straight onto the panel.
 */
public class ExcelViewer_pane extends JPanel{
	static final int MAX_ROWS = 1000;
	static final int MAX_COLS = 100;
	static final int CELL_HEIGHT = 20;
	static final int CELL_WIDTH = 75;
	static final int YTOP = 0;
	static final int XLEFT = 0;
	/**
	 * These bounds are one cell past the grid: 20 * 1001 = 20020 pixels high and 75 * 101 = 7575
	 * pixels wide.
	 */
	static final int YBOTTOM = CELL_HEIGHT*1001;
	static final int XRIGHT = CELL_WIDTH*101;
	static final int FONT_SIZE = 18;
	static final Font fontNormal = new Font("Serif",Font.PLAIN,FONT_SIZE);
	static final Font fontBold = new Font("Serif",Font.BOLD,FONT_SIZE);
	SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy");

	Workbook wb;
	Sheet sheet;

    public ExcelViewer_pane(File file) throws Exception{
		// The preferred size covers the whole grid, which is the extent the scroll pane offers.
		setPreferredSize(new Dimension(XRIGHT,YBOTTOM));

    	// The workbook format is taken from the stream contents, and only sheet index 0 is shown.
    	try(FileInputStream fis = new FileInputStream(file)){
    		wb = WorkbookFactory.create(fis);
    	}
    	sheet = wb.getSheetAt(0);
	}

	public void paint(Graphics g){
		// Initialize window
		g.setColor(Color.white);
		g.fillRect(XLEFT,YTOP,XRIGHT,YBOTTOM);


		// Draw grid
		for(int nRow = 0; nRow < MAX_ROWS; ++nRow){
			// A missing row comes back null and gets only its bottom grid line.
			Row row = sheet.getRow(nRow);
			int nYTOPCell = nRow*CELL_HEIGHT;
			int nYBOTTOMCell = nYTOPCell + CELL_HEIGHT;

			// Go through row
			if(row != null){
				for(int nCol = 0; nCol < MAX_COLS; ++nCol){
					int nXLEFTCell = nCol*CELL_WIDTH;
					int nXRIGHTCell = nXLEFTCell + CELL_WIDTH;

					// Go through col
					Cell cell = row.getCell(nCol);
					if(null != cell){
						try{
							String str = null;
							// A formula cell is shown by the type of its cached result. Numeric
							// and boolean cells are turned into text here. Every other type goes
							// through getStringCellValue, and any exception is logged below.
							CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
							if(type == CellType.NUMERIC){
								// Handle date or number
								if(DateUtil.isCellDateFormatted(cell)){
									// A date that fails to format leaves str null, so the cell
									// stays blank.
									try{str = sdf.format(cell.getDateCellValue()); }catch(Exception ex){}
								}else{
									double d = cell.getNumericCellValue();
									// Concatenation gives Java's double text, so 5 shows as "5.0".
									str = "" + d;
								}
							}else if(type == CellType.BOOLEAN){
								str = cell.getBooleanCellValue() ? "TRUE" : "FALSE";
							}else{
								str = cell.getStringCellValue();
							}
							if(str != null){
								// Only the bold flag of the cell font is used. Face and size
								// always come from the fixed Serif fonts.
								org.apache.poi.ss.usermodel.Font hfont = wb.getFontAt(cell.getCellStyle().getFontIndex());
								CellStyle style = cell.getCellStyle();
								g.setColor(Color.black);
								Rectangle2D r = g.getFontMetrics(hfont.getBold() ? fontBold : fontNormal).getStringBounds(str,g);

								// Decode alignment
								int nCX = nXLEFTCell;
								// A null alignment, or one the switch does not list, keeps the
								// text at the left edge.
								if(null == style.getAlignment()){
									nCX = nXLEFTCell;
								}else{
									switch(style.getAlignment()){
										case LEFT:
											nCX = nXLEFTCell;
										break;
										case CENTER:
											// Width is measured with the font this cell is drawn
											// in. For example, a 35 pixel string gives
											// (75 - 35) / 2 = 20.
											nCX = nXLEFTCell + ((CELL_WIDTH-r.getBounds().width)/2);
										break;
										case RIGHT:
											nCX = nXLEFTCell + ((CELL_WIDTH-r.getBounds().width)) - 2;
										break;
									}
								}

								// Decode font
								if(hfont.getBold()){
									g.setFont(fontBold);
								}else{
									g.setFont(fontNormal);
								}
								g.drawString(str,nCX+2,nYBOTTOMCell-2);
							}
						}catch(Exception ex){
							Debug.getInstance().log(ex);
							System.out.println("Type: "+cell.getCellType());
						}
					}
					// Draw line
					g.setColor(Color.lightGray);
					// Drawn for every cell of each non-null row, spanning the full grid height.
					g.drawLine(nXRIGHTCell, YTOP, nXRIGHTCell, YBOTTOM);
				}
			}

			g.setColor(Color.lightGray);
			g.drawLine(XLEFT, nYBOTTOMCell, XRIGHT, nYBOTTOMCell);
		}
	}


}
