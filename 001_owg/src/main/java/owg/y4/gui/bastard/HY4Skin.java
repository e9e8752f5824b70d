/*
 * HY4Skin supplies the colors, fonts, icons and painting routines a GUI toolkit asks for through
 * HSkin, and it is also registered as a Plugin. The constructor first loads its public fields from
 * skin.txt in the settings directory and registers a dispose task that writes them back. It then
 * builds the AWT fonts, sprite fonts and textures from those fields, scaled by `scale`. Every
 * painting method derives its fill from bgColor(baseColor, stateBits), adds bevel or border lines,
 * and draws a dotted focus outline when bit 2 is set and the root is focused. putButton emits the
 * same bevel as drawButton, but as vertex strips for a model builder.
 */
package owg.y4.gui.bastard;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import owg.bastardgui.AWTFont;
import owg.bastardgui.AWTGraphics;
import owg.bastardgui.HColor;
import owg.bastardgui.HComponent;
import owg.bastardgui.HFont;
import owg.bastardgui.HGraphics;
import owg.bastardgui.HIcon;
import owg.bastardgui.HSkin;
import owg.gl.modelbuilder.AttribBuilder4F;
import owg.gl.modelbuilder.ModelBuilder2F;
import owg.gl.texture.Tex;
import owg.shallowserializer.ShallowSerializer;
import owg.util.color.RGBA;
import owg.util.observables.DisposeListenerList;
import owg.util.swing.ScalableSwing;
import owg.y4.Y4;
import owg.y4.font.FontManager;
import owg.y4.font.SpriteFont;
import owg.y4.icon.CursorManager;
import owg.y4.icon.IconManager;
import owg.y4.icon.Y4Icon;
import owg.y4.plugins.Plugin;
import owg.y4.resource.TexManager;

public class HY4Skin implements Plugin, HSkin{
	/**
	 * Reads this object's fields in the constructor and writes them again on dispose; the
	 * transient fields are the ones the constructor derives from the stored values.
	 */
	public static final ShallowSerializer<HY4Skin> SERIALIZER=new ShallowSerializer<>(HY4Skin.class);
	
	/**
	 * Keys accepted by color(String); each value equals its own name, so callers may pass either
	 * the constant or the literal.
	 */
	public static final String
				COLOR_TEXT_BG="TEXT_BG",
				COLOR_TEXT_FG="TEXT_FG",
				COLOR_TEXT_SELECTION_BG="TEXT_SELECTION_BG",
				COLOR_TEXT_SELECTION_FG="TEXT_SELECTION_FG",
				COLOR_ACTIVE_CAPTION_BG_L="ACTIVE_CAPTION_BG_L",
				COLOR_ACTIVE_CAPTION_BG_R="ACTIVE_CAPTION_BG_R",
				COLOR_ACTIVE_CAPTION_FG="ACTIVE_CAPTION_FG",
				COLOR_INACTIVE_CAPTION_BG="INACTIVE_CAPTION_BG",
				COLOR_INACTIVE_CAPTION_FG="INACTIVE_CAPTION_FG";
	
	/**
	 * These values match the literal cases in font(String), as do "BUTTON" and "TEXT".
	 */
	public static final String
				FONT_MONOSPACE="MONOSPACE",
				FONT_HEADER="HEADER";
	
	protected final transient DisposeListenerList disposeListeners=new DisposeListenerList(this);
	protected final transient long id=Plugin.getNextID();
	
	/**
	 * Read from skin.txt before any font is built; fonts are only created in the constructor, so
	 * changing this later does not resize them.
	 */
	public double scale=1D;
	
	public String buttonFontName="LiberationSans";
	public float buttonFontSize=13;
	public transient AWTFont buttonFont;
	
	public String textFontName="LiberationSans";
	public float textFontSize=13;
	public transient AWTFont textFont;
	
	public String monospaceFontName="MonospaceTypewriter";
	public float monospaceFontSize=13;
	public transient AWTFont monospaceFont;
	
	public String headerFontName="LiberationSans";
	public float headerFontSize=15;
	public transient AWTFont headerFont;
	
	/**
	 * All three are built from the same texture, chosen by scale in the constructor.
	 */
	public transient SpriteFont titleBarFont, menuFont, statusBarFont;
	public transient Tex dockingArrow, dockingTarget;
	public transient Tex grabberDot;
	
	public Color
			activeCaptionL=new Color(0xFAFF68),
			activeCaptionR=new Color(0xAF7B00),
			activeCaptionText=new Color(0x141617),
			
			inactiveCaption=new Color(0x808080),
			inactiveCaptionText=new Color(0xCCCCCC);
	
	public Color
			p1=new Color(0x353238), p2=new Color(0x3A3628), p3=new Color(0x4D494F),
			p4=new Color(0x645A50), p5=new Color(0x6C686E), p6=new Color(0x96918C),
			p7=new Color(0xB1AAB4), p8=new Color(0xC6C4C0),
			
			text=new Color(0x1C1A1D), textText=new Color(0xD8D8D8),
			textSelection=new Color(0xCF9B34), textSelectionText=new Color(0x000000);
	
	public final transient ScalableSwing scalableSwing;
	
	public final transient TexManager textures;
	public final transient CursorManager cursors;
	public final transient IconManager origIcons;
	public final transient FontManager fonts;
	
	public double shadowBorder=8, minVisibleSpace=32;
	
	public int toolbarButtonWidth=32, toolbarButtonHeight=32;
	
	/**
	 * Stays 0 when the desktop property is absent or is not a Number.
	 */
	public transient long multiClickInterval;
	
	//colors are stored as unsigned ARGB hex strings
	static{
		// Parsing with hasAlpha=true keeps the alpha byte, and parseUnsignedInt accepts values
		// such as "ff353238" that overflow a signed int; toHexString writes getRGB() including
		// alpha, so a saved color reads back unchanged.
		ShallowSerializer.registerInternalParser(Color.class, (type, str, ref)->new Color(Integer.parseUnsignedInt(str, 16), true));
		ShallowSerializer.registerInternalSerializer(Color.class, c->Integer.toHexString(c.getRGB()));
	}
	
	/**
	 * The order matters: the file must be read before scale and the font names are used below,
	 * otherwise the defaults would apply.
	 */
	public HY4Skin(){
		{
			File f=new File(Y4.y4.settingsDir, "skin.txt");
			
			// A missing file silently keeps the field defaults; any other read error is reported
			// and construction continues with whatever fields were already set.
			try(FileInputStream fin=new FileInputStream(f)){
				SERIALIZER.read(fin, this);
			}catch(FileNotFoundException ignore){
			}catch(IOException err){
				System.err.println("Warning: Failed to read "+f);
				err.printStackTrace();
			}
			
			// Saves the current field values to the same file on dispose, even if reading failed
			// above.
			addDisposeTask(()->SERIALIZER.write(f, this));
		}
		
		scalableSwing=new ScalableSwing();
		scalableSwing.setUIScale(scale);
		
		origIcons=Plugin.require(HY4Skin.class, IconManager.class);
		fonts=Plugin.require(HY4Skin.class, FontManager.class);
		cursors=require(CursorManager.class);
		
		textures=require(TexManager.class);
		
		// Point sizes are multiplied by scale, e.g. scale 1.5 with buttonFontSize 13 gives 19.5.
		buttonFont=new AWTFont(fonts.get(buttonFontName, Font.BOLD , (float)(scale*buttonFontSize)));
		textFont=new AWTFont(fonts.get(textFontName, Font.PLAIN, (float)(scale*textFontSize)));
		monospaceFont=new AWTFont(fonts.get(monospaceFontName, Font.PLAIN, (float)(scale*monospaceFontSize)));
		headerFont=new AWTFont(fonts.get(headerFontName, Font.BOLD, (float)(scale*headerFontSize)));
		
		String fName="font";
		// Picks a sprite-font sheet from scale*15: scale 1 gives 15, so "font15"; 0.8 gives 12, so
		// "font11"; 1.5 gives 22.5, so "font21"; 2 gives 30, so "font30".
		if(scale*15<=13) fName+="11";
		else
		if(scale*15<=18) fName+="15";
		else
		if(scale*15<=26) fName+="21";
		else fName+="30";
		
		titleBarFont=new SpriteFont(textures.get(fName));
		menuFont=new SpriteFont(textures.get(fName));
		statusBarFont=new SpriteFont(textures.get(fName));
		
		dockingArrow=textures.get("dockingArrow");
		dockingTarget=textures.get("dockingTarget");
		
		grabberDot=textures.get("grabberDot");
		
		var mci=Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval");
		if(mci instanceof Number) multiClickInterval=((Number)mci).longValue();
	}
	
	@Override
	public void prepare(HGraphics g){
		((AWTGraphics)g).g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	}
	
	@Override
	public boolean clearHoverOnNavigation(){
		return false;
	}
	
	@Override
	public boolean autoSelect(){
		return false;
	}
	
	@Override
	public HColor color(String key){
		// Unknown keys throw. The returned HColor reads the field at each call, so a later change
		// to a color field shows on the next paint without asking for the color again.
		switch(key){
		default: throw new IllegalArgumentException(key);
		
		case COLOR_ACTIVE_CAPTION_BG_L: return ()->activeCaptionL;
		case COLOR_ACTIVE_CAPTION_BG_R: return ()->activeCaptionR;
		
		case COLOR_ACTIVE_CAPTION_FG: return ()->activeCaptionText;
		
		case COLOR_INACTIVE_CAPTION_BG: return ()->inactiveCaption;
		case COLOR_INACTIVE_CAPTION_FG: return ()->inactiveCaptionText;
		
		case COLOR_TEXT_BG: return ()->text;
		case COLOR_TEXT_FG: return ()->textText;
		
		case COLOR_TEXT_SELECTION_BG: return ()->textSelection;
		case COLOR_TEXT_SELECTION_FG: return ()->textSelectionText;
		
		// Window and control colors have no constants and map onto the p1..p8 palette.
		case "WINDOW_BG": return ()->p7;
		case "WINDOW_FG": return ()->p2;
		
		case "CONTROL_BG": return ()->p1;
		case "CONTROL_FG": return ()->p7;
		
		}
	}
	
	@Override
	public HIcon icon(String name){
		// Translates a few toolkit icon names into IconManager names; any other name is looked up
		// unchanged.
		switch(name){
		case "CHECKED": name="checked"; break;
		case "UNCHECKED": name="unchecked"; break;
		
		case "EXPANSION_SLOT": name="menuPlus"; break;
		
		case "SCROLL_DOWN": name="menuDown"; break;
		case "SCROLL_UP": name="menuUp"; break;
		}
		Y4Icon icon=origIcons.get(name);
		// Icons tagged "control" are tinted with CONTROL_FG, otherwise icons tagged "window" with
		// WINDOW_FG; untagged icons use their raw image.
		var r=icon.tags.contains("control")?origIcons.get(name, color("CONTROL_FG")).getCurrentImage()
		:icon.tags.contains("window")?origIcons.get(name, color("WINDOW_FG")).getCurrentImage()
		:icon.image;
		return new HIcon(){
			// The size is computed once, when the icon is created, from the image's pixel size
			// passed through scale(...).
			final int w=scale(r.getWidth(null)), h=scale(r.getHeight(null));
			@Override
			public void paintIcon(Object c, HGraphics g, int x, int y){
				((AWTGraphics)g).g.drawImage(r, x, y, w, h, null);
			}
			@Override
			public int getIconWidth(){
				return w;
			}
			@Override
			public int getIconHeight(){
				return h;
			}
		};
	}
	
	@Override
	public HFont font(String key){
		switch(key){
		default: throw new IllegalArgumentException(key);
		case "BUTTON": return buttonFont;
		case "TEXT": return textFont;
		case "MONOSPACE": return monospaceFont;
		case "HEADER": return headerFont;
		}
	}
	
	@Override
	public HColor disabled(HColor bgColor){
		return ()->{
			var c=bgColor.get();
			// Uses the Rec.709 luma weights multiplied by 10000, then divides by 15000 instead of
			// 10000, so the gray is also darkened to two thirds; white becomes 255*10000/15000 =
			// 170.
			int gray=(c.getRed()*2126+c.getGreen()*7152+c.getBlue()*722)/15000;
			return new Color(gray, gray, gray);
		};
	}
	
	@Override
	public HColor bgColor(HColor baseColor, int stateBits){
		// Both bit 1 and bit 4 set gives the base color, bit 1 alone gives it brighter, bit 4
		// alone mixes 25% toward black, and neither gives the base color.
		if((stateBits&1)!=0){
			if((stateBits&4)!=0) return baseColor;
			else return baseColor.brighter();
		}else if((stateBits&4)!=0){
			return baseColor.mix(HColor.rgb(0), .25F);
		}else return baseColor;
	}
	
	@Override
	public void drawButton(
			HComponent component, HGraphics g, int x, int y, int width, int height,
			HColor background, HColor foreground, int stateBits
	){
		// Null colors fall back to the control palette so that callers can omit them.
		if(background==null) background=color("CONTROL_BG");
		if(foreground==null) foreground=color("CONTROL_FG");
		
		var color=bgColor(background, stateBits);
		
		g.setColor(color);
		g.fillRect(x, y, width, height);
		
		var bright=color.mix(HColor.rgb(0xFFFFFF), .4F);
		var dark=color.mix(HColor.rgb(0), .4F);
		
		// Draws a one-pixel bevel, light on the top row and left column and dark on the right and
		// bottom; bit 4 swaps the two to look pressed in.
		g.setColor(((stateBits&4)!=0)?dark:bright);
		g.fillRect(x, y, width, 1);
		g.fillRect(x, y+1, 1, height-2);
		
		g.setColor(((stateBits&4)!=0)?bright:dark);
		g.fillRect(x+width-1, y+1, 1, height-2);
		g.fillRect(x, y+height-1, width, 1);
		
		// The focus outline needs both bit 2 and a focused root, so an unfocused window shows no
		// focus ring.
		if((stateBits&2)!=0&&component.root.focused){
			g.setColor(foreground);
			drawStippleRect(g, x, y, width, height);
		}
	}
	
	@Override
	public void drawSoftBox(
			HComponent component, HGraphics g, int x, int y, int width, int height, int roundness,
			HColor background, HColor foreground, int stateBits
	){
		if(background==null) background=color("CONTROL_BG");
		if(foreground==null) foreground=color("CONTROL_FG");
		
		var color=bgColor(background, stateBits);
		
		g.setColor(color);
		// Fills and outlines a rounded rectangle using roundness as both arc sizes; the outline is
		// the brighter variant of the state color.
		g.fillRoundRect(0, 0, width-1, height-1, roundness, roundness);
		
		g.setColor(color.brighter());
		g.drawRoundRect(0, 0, width-1, height-1, roundness, roundness);
		
		if((stateBits&2)!=0&&component.root.focused){
			g.setColor(foreground);
			drawStippleRect(g, x, y, width, height);
		}
	}
	
	@Override
	public void drawBox(
			HComponent component, HGraphics g, int x, int y, int width, int height,
			HColor background, HColor foreground, int stateBits
	){
		if(background==null) background=color("CONTROL_BG");
		if(foreground==null) foreground=color("CONTROL_FG");
		
		var color=bgColor(background, stateBits);
		
		g.setColor(color);
		// Same pattern as drawSoftBox, with square corners.
		g.fillRect(0, 0, width-1, height-1);
		
		g.setColor(color.brighter());
		g.drawRect(0, 0, width-1, height-1);
		
		if((stateBits&2)!=0&&component.root.focused){
			g.setColor(foreground);
			drawStippleRect(g, x, y, width, height);
		}
	}
	
	@Override
	public void drawRectangle(
			HComponent component, HGraphics g, int x, int y, int width, int height,
			HColor background, HColor foreground, int stateBits
	){
		if(background==null) background=color("CONTROL_BG");
		if(foreground==null) foreground=color("CONTROL_FG");
		
		var color=bgColor(background, stateBits);
		
		g.setColor(color);
		// Flat fill with no border lines.
		g.fillRect(0, 0, width, height);
		
		if((stateBits&2)!=0&&component.root.focused){
			g.setColor(foreground);
			drawStippleRect(g, x, y, width, height);
		}
	}
	
	@Override
	public void drawPlaceholder(
			HComponent component, HGraphics g, int x0, int y0, int w, int h,
			HColor bgColor, HColor bgColor2, int stateBits
	){
		var c1=bgColor(bgColor, stateBits);
		var c2=bgColor(bgColor2, stateBits);
		
		// Tiles a checkerboard in 32-pixel cells, each made of four 16-pixel squares with c1 on
		// the diagonal; nothing clips the last cell, so w=40 paints up to x0+64.
		for(int y=0; y<h; y+=32){
			for(int x=0; x<w; x+=32){
				g.setColor(c1);
				g.fillRect(x0+x, y0+y, 16, 16);
				g.fillRect(x0+x+16, y0+y+16, 16, 16);
				g.setColor(c2);
				g.fillRect(x0+x+16, y0+y, 16, 16);
				g.fillRect(x0+x, y0+y+16, 16, 16);
			}
		}
	}
	
	public void drawStippleRect(HGraphics g, int x, int y, int width, int height){
		Graphics2D g2=((AWTGraphics)g).g;
		// Dash array {2} gives 2 pixels on and 2 off; the stroke is reset to a default BasicStroke
		// afterwards rather than to the previous one.
		g2.setStroke(new BasicStroke(1F, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1F, new float[]{2}, 0F));
		// Insets the outline by 2 pixels inside the control's edge.
		g2.drawRect(x+2, y+2, width-5, height-5);
		g2.setStroke(new BasicStroke());
	}
	
	/**
	 * Builds the drawButton bevel as five four-vertex strips, each ended by slice(), with each
	 * strip's color set into colorBuffer before its vertices are added.
	 */
	public void putButton(
			ModelBuilder2F buttonBuilder, AttribBuilder4F colorBuffer,
			double x0, double y0, double width, double height, HColor background, HColor foreground, int stateBits
	){
		if(background==null) background=color("CONTROL_BG");
		if(foreground==null) foreground=color("CONTROL_FG");
		
		var color=bgColor(background, stateBits);
		float[] md=color.toFloat(), hi=RGBA.mixed(md, RGBA.white(), .4F), lo=RGBA.mixed(md, RGBA.black(), .4F);
		
		double x1=x0+width, y1=y0+height;
		float[]
			up, dn;
		
		// Bit 4 swaps light and dark edges, as in drawButton.
		if((stateBits&4)!=0){
			up=lo; dn=hi;
		}else{
			up=hi; dn=lo;
		}
		
		//inner
			colorBuffer.set(md, 0);
			// Inner face is inset by one unit on every side, leaving room for the edges below.
			buttonBuilder.vertex(x0+1, y0+1);
			buttonBuilder.vertex(x0+1, y1-1);
			buttonBuilder.vertex(x1-1, y0+1);
			buttonBuilder.vertex(x1-1, y1-1);
			buttonBuilder.slice();
		//light
			colorBuffer.set(up, 0);
			// The left edge is one unit wide and runs the full height.
			buttonBuilder.vertex(x0, y0);
			buttonBuilder.vertex(x0+1, y0);
			buttonBuilder.vertex(x0, y1);
			buttonBuilder.vertex(x0+1, y1);
			buttonBuilder.slice();
		//dark
			colorBuffer.set(dn, 0);
			// The bottom edge covers the full width.
			buttonBuilder.vertex(x0, y1-1);
			buttonBuilder.vertex(x0, y1);
			buttonBuilder.vertex(x1, y1-1);
			buttonBuilder.vertex(x1, y1);
			buttonBuilder.slice();
		//dark
			colorBuffer.set(dn, 0);
			buttonBuilder.vertex(x1-1, y0);
			buttonBuilder.vertex(x1, y0);
			buttonBuilder.vertex(x1-1, y1);
			buttonBuilder.vertex(x1, y1);
			buttonBuilder.slice();
		//light
			colorBuffer.set(up, 0);
			// The top edge is emitted last, over the full width.
			buttonBuilder.vertex(x0, y0);
			buttonBuilder.vertex(x0, y0+1);
			buttonBuilder.vertex(x1, y0);
			buttonBuilder.vertex(x1, y0+1);
			buttonBuilder.slice();
	}
	
	@Override
	public DisposeListenerList disposeListeners(){ return disposeListeners; }
	
	@Override
	public long getID(){ return id; }
	
	@Override
	protected void finalize(){
		// Warns if the skin is garbage collected without being disposed, since the dispose task is
		// what saves skin.txt.
		if(!isDisposed()) System.err.println("Warning: Leaked "+getClass()+": "+this);
	}
	
	@Override
	public double getScale(){ return scale; }
	
	/**
	 * Both sizes are 8 base pixels passed through scale(...).
	 */
	public int dockingBorderWidth(){ return scale(8); }
	
	public int minCanvasSize(){ return scale(8); }
}
