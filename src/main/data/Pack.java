/*
 * Builds the archives /g.b /d.b /1.b /2.b /8.b from the text sources in <dataDir>:
 *	java src/main/data/Pack.java <dataDir> <outDir>
 * Archive: i32 count, i32 offset[count+1] (from the end of this header), records back to back.
 * Text formats. '#' starts a comment (not in strings.txt); numbers decimal, colours and bytes hex.
 *	strings.txt	line i = string i (UTF-8, verbatim; '^' breaks a line, string 28 holds '|').
 *	images.txt	image <rec>[,<rec>...] <w> <h> [bg]	PNG record(s); colour RRGGBB or AARRGGBB
 *		rect <x> <y> <w> <h> <colour>	filled rectangle
 *		cell <id>[-<id>] <colour>	8x8 tile cell id at (id % (w/8), id / (w/8))
 *		tone <rec>[-<rec>] <byte>...	raw tone clip record(s)
 *	banks.txt	bank <rec> <colours>	/8.b record, bitDepth 8: one byte = one pixel = colour index
 *		pal <colour>...	one palette a line, ARGB4444 (0000 = transparent)
 *		fill <bitmap>[-<bitmap>] <index>	colour index of solid bitmaps (default 1)
 *		Bitmap n is solid and as large as the largest part n of the sprites of type 99 (bank 0),
 *		98 (bank 1) or 95 (bank 2).
 *	sprites.txt	sprite <id> <type>	/d.b record 0, ids in order from 0
 *		part <id> <sx> <sy> <w> <h>	parts not listed are 0 0 0 0
 *		frame <id>[-<id>] <part|-> <dx> <dy> [box l t r b] [alt l t r b]	(repeat an id: one more part)
 *		anim <state>[-<state>] <frame:duration[*count]>... [velX velY accelX accelY]	(later lines win)
 *		glyphs <h> <w>...	appends one part (0,0,w,h) and one frame per glyph
 *	tiles.txt	tileset <t> [default]; attr <id>[-<id>] <byte>	/d.b record 3, 64 bytes per tileset
 *	levels/<N>.txt	tileset <t>; legend <char> <front> <back>; map, rows, end;
 *		obj <type> <state> <flags hex> <x> <y> <l> <t> <r> <b> [extra: decimal, or hex like FF]
 */
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * Reads each text source once, checks it and writes each archive as a list of records; read,
 * strings and level resolve their file names against dir, so main sets dir before anything else
 * runs.
 */
public class Pack {
	static Path dir;

	/**
	 * One source line split into tokens: where is the "file:line" prefix that errors carry, and
	 * n(k) parses token k as decimal and reports bad input with that prefix.
	 */
	record Line(String where, String[] t) {
		int n(int k){ return num(this, t[k]); }
		int size(){ return t.length; }
	}

	/**
	 * Every number goes to an in-memory buffer big-endian; bytes() copies what has been written so
	 * far, so a Frame's refs can still be read after parsing.
	 */
	static class Out extends DataOutputStream {
		Out(){ super(new ByteArrayOutputStream()); }
		byte[] bytes(){ return ((ByteArrayOutputStream) out).toByteArray(); }
	}

	/**
	 * Parts, frames and anims are keyed by id, so lines may give ids out of order; spriteRecord
	 * writes ids 0 up to the highest key, with zeros for missing parts and frames, and rejects a
	 * missing anim state.
	 */
	static class Sprite {
		int type;
		TreeMap<Integer, int[]> parts = new TreeMap<>();
		TreeMap<Integer, Frame> frames = new TreeMap<>();
		TreeMap<Integer, Anim> anims = new TreeMap<>();
	}
	/**
	 * refs collects 4-byte part references and n counts them; box and alt stay null unless a line
	 * gives them, and a null leaves its flag bit clear.
	 */
	static class Frame { Out refs = new Out(); int n; int[] box, alt; }
	/**
	 * steps holds {frame, duration} pairs with repeats already expanded; motion is velX, velY,
	 * accelX, accelY, all 0 when the line gives none.
	 */
	record Anim(List<int[]> steps, int[] motion) { }

	/**
	 * Levels are parsed before any archive is written and are checked against the sprite count as
	 * the number of actor types, so sprites.txt must be read first.
	 */
	public static void main(String[] args) throws Exception {
		dir = Paths.get(args[0]);
		Path out = Paths.get(args[1]);
		try{
			List<Sprite> sprites = sprites();
			byte[][] maps = new byte[7][], objs = new byte[7][];
			for(int i = 0; i < 7; i++){
				byte[][] lv = level(i, sprites.size());
				maps[i] = lv[0];
				objs[i] = lv[1];
			}
			Files.createDirectories(out);
			write(out.resolve("g.b"), images());
			// Record order in /d.b: 0 sprites, 1 object table of the seven levels, 2 strings, 3
			// tile attributes.
			write(out.resolve("d.b"), List.of(spriteRecord(sprites), table(Arrays.asList(objs)), strings(), tiles()));
			write(out.resolve("8.b"), banks(sprites));
			write(out.resolve("1.b"), List.of(maps[0], maps[1], maps[2], maps[3]));
			// /2.b holds four records like /1.b; the fourth repeats the map of level 6.
			write(out.resolve("2.b"), List.of(maps[4], maps[5], maps[6], maps[6]));
		}catch(IllegalArgumentException e){
			// Only IllegalArgumentException, which fail builds for bad input, becomes a one-line
			// message and exit status 1; I/O errors still propagate.
			System.err.println("Pack: " + e.getMessage());
			System.exit(1);
		}
	}

	/**
	 * Returns rather than throws, so callers write "throw fail(...)" and the branch ends; a null
	 * line gives a message with no location.
	 */
	static RuntimeException fail(Line l, String msg){
		return new IllegalArgumentException((l == null? "" : l.where + ": ") + msg);
	}

	static int num(Line l, String s){
		try{ return Integer.parseInt(s); }catch(NumberFormatException e){ throw fail(l, "not a number: " + s); }
	}

	static int hex(Line l, String s){
		// Parsing as long and then narrowing lets eight-digit values such as FF000000 come back as
		// negative ints, where Integer.parseInt would fail.
		try{ return (int) Long.parseLong(s, 16); }catch(NumberFormatException e){ throw fail(l, "not hex: " + s); }
	}

	static int[] range(Line l, String s){
		// Searching for '-' from index 1 keeps a leading minus from being taken as the separator:
		// "3-5" gives {3,5} and "7" gives {7,7}; the bounds are not swapped, so "5-3" makes the
		// callers' loops run zero times.
		int d = s.indexOf('-', 1);
		return d < 0? new int[]{num(l, s), num(l, s)} : new int[]{num(l, s.substring(0, d)), num(l, s.substring(d + 1))};
	}

	static List<Line> read(String name) throws IOException {
		List<Line> res = new ArrayList<>();
		List<String> raw = Files.readAllLines(dir.resolve(name), StandardCharsets.UTF_8);
		for(int i = 0; i < raw.size(); i++){
			String[] t = raw.get(i).trim().split("\\s+");
			// Tokens are kept up to the first one that starts with '#' or is empty; a blank line
			// or a line that opens with '#' keeps none and is dropped.
			int n = 0;
			while(n < t.length && !t[n].startsWith("#") && !t[n].isEmpty()) n++;
			if(n > 0) res.add(new Line(name + ":" + (i + 1), Arrays.copyOf(t, n)));
		}
		return res;
	}

	static void write(Path p, List<byte[]> recs) throws IOException {
		Out o = new Out();
		o.writeInt(recs.size());
		int off = 0;
		o.writeInt(0);
		// The offset table has count+1 entries: a leading 0, then the running end of each record.
		// Records of 3 and 5 bytes give 2, 0, 3, 8, followed by the 8 data bytes.
		for(byte[] r : recs) o.writeInt(off += r.length);
		for(byte[] r : recs) o.write(r);
		Files.write(p, o.bytes());
	}

	/** u16 n, i32 cumulative end[n], blocks */
	static byte[] table(List<byte[]> blocks) throws IOException {
		Out o = new Out();
		o.writeShort(blocks.size());
		int end = 0;
		// Unlike write, this stores only the ends, with no leading 0 and a 16-bit count: blocks of
		// 3 and 5 bytes give 2, 3, 8.
		for(byte[] b : blocks) o.writeInt(end += b.length);
		for(byte[] b : blocks) o.write(b);
		return o.bytes();
	}

	static List<byte[]> contiguous(TreeMap<Integer, byte[]> m, String what){
		// Keys are checked from 0 to size-1, so a map that passes holds exactly those keys, and
		// values() returns them in key order; a negative or oversized key leaves some smaller key
		// missing.
		for(int i = 0; i < m.size(); i++)
			if(!m.containsKey(i)) throw fail(null, what + " " + i + " is missing");
		return new ArrayList<>(m.values());
	}

	static int argb(Line l, String s){
		int v = hex(l, s);
		// Six or fewer digits are RRGGBB and are made opaque; eight digits are used as given, so
		// alpha 00 gives a fully transparent colour.
		return s.length() <= 6? 0xFF000000 | v : v;
	}

	static void fill(BufferedImage img, int x, int y, int w, int h, int c){
		// Stops at the image's right and bottom edges, so a shape that is too large is cut off
		// there.
		for(int j = y; j < y + h && j < img.getHeight(); j++)
			for(int i = x; i < x + w && i < img.getWidth(); i++) img.setRGB(i, j, c);
	}

	static List<byte[]> images() throws IOException {
		TreeMap<Integer, byte[]> recs = new TreeMap<>();
		BufferedImage img = null;
		// Empty until the first image line, and img is null until then, so the first png call does
		// nothing.
		String[] targets = {};
		for(Line l : read("images.txt")){
			switch(l.t[0]){
			case "image" -> {
				png(img, targets, recs);
				targets = l.t[1].split(",");
				img = new BufferedImage(l.n(2), l.n(3), BufferedImage.TYPE_INT_ARGB);
				// With no background token the image starts filled with 0, which is fully
				// transparent.
				fill(img, 0, 0, l.n(2), l.n(3), l.size() > 4? argb(l, l.t[4]) : 0);
			}
			case "rect" -> fill(img, l.n(1), l.n(2), l.n(3), l.n(4), argb(l, l.t[5]));
			case "cell" -> {
				int[] r = range(l, l.t[1]);
				// cols is the image width in whole 8-pixel cells: width 64 gives 8 columns, so
				// cell 10 lands at (16, 8).
				int cols = img.getWidth() / 8;
				for(int id = r[0]; id <= r[1]; id++) fill(img, id % cols * 8, id / cols * 8, 8, 8, argb(l, l.t[2]));
			}
			case "tone" -> {
				int[] r = range(l, l.t[1]);
				byte[] b = new byte[l.size() - 2];
				for(int i = 0; i < b.length; i++) b[i] = (byte) hex(l, l.t[i + 2]);
				// Every record in the range shares the same byte array, and tone lines leave the
				// current image alone.
				for(int i = r[0]; i <= r[1]; i++) recs.put(i, b);
			}
			default -> throw fail(l, "unknown command " + l.t[0]);
			}
		}
		png(img, targets, recs);
		return contiguous(recs, "/g.b record");
	}

	static void png(BufferedImage img, String[] targets, TreeMap<Integer, byte[]> recs) throws IOException {
		// Each image is encoded once when the next image line or the end of the file is reached;
		// every record it names gets its own copy of the bytes, and a later image naming the same
		// record replaces it.
		if(img == null) return;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "png", b);
		for(String t : targets) recs.put(Integer.parseInt(t), b.toByteArray());
	}

	static List<Sprite> sprites() throws IOException {
		List<Sprite> list = new ArrayList<>();
		Sprite s = null;
		for(Line l : read("sprites.txt")){
			// Every other command applies to the most recent sprite, so the file must open with a
			// sprite line, and sprite ids must come as 0, 1, 2 and so on.
			if(!l.t[0].equals("sprite") && s == null) throw fail(l, "no sprite yet");
			switch(l.t[0]){
			case "sprite" -> {
				if(l.n(1) != list.size()) throw fail(l, "expected sprite " + list.size());
				list.add(s = new Sprite());
				s.type = l.n(2);
			}
			case "part" -> s.parts.put(l.n(1), new int[]{l.n(2), l.n(3), l.n(4), l.n(5)});
			case "frame" -> {
				int[] r = range(l, l.t[1]);
				for(int id = r[0]; id <= r[1]; id++){
					// A frame id seen again keeps its earlier references, so repeating an id adds
					// one more part to the same frame.
					Frame f = s.frames.computeIfAbsent(id, k -> new Frame());
					// With '-' no reference is added, so a line can set only box or alt.
					if(!l.t[2].equals("-")){
						// Each reference is part, 0, dx, dy, one byte each; a value outside one
						// byte keeps only its low 8 bits.
						f.refs.write(new byte[]{(byte) l.n(2), 0, (byte) l.n(3), (byte) l.n(4)});
						f.n++;
					}
					// After dx and dy the tokens come in groups of five, a keyword and four
					// numbers: 10 tokens hold one group, 15 hold box and alt.
					if((l.size() - 5) % 5 != 0) throw fail(l, "frame: box and alt need 4 values each");
					for(int k = 5; k < l.size(); k += 5){
						int[] box = {l.n(k + 1), l.n(k + 2), l.n(k + 3), l.n(k + 4)};
						if(l.t[k].equals("box")) f.box = box;
						else if(l.t[k].equals("alt")) f.alt = box;
						else throw fail(l, "expected box or alt: " + l.t[k]);
					}
				}
			}
			case "anim" -> {
				int[] r = range(l, l.t[1]);
				List<int[]> steps = new ArrayList<>();
				int k = 2;
				// Tokens containing ':' are steps; the first token without one starts the motion
				// values.
				for(; k < l.size() && l.t[k].contains(":"); k++){
					// Splitting on ':' and '*' turns "3:4*2" into {3,4,2}, which adds step {3,4}
					// twice.
					String[] fd = l.t[k].split("[:*]");
					for(int i = 0; i < (fd.length > 2? num(l, fd[2]) : 1); i++)
						steps.add(new int[]{num(l, fd[0]), num(l, fd[1])});
				}
				// Motion takes either all four values or none; a partial set is rejected.
				if(steps.isEmpty() || (l.size() != k && l.size() != k + 4)) throw fail(l, "anim needs frame:duration pairs and 0 or 4 motion values");
				int[] motion = new int[4];
				for(int i = 0; i < 4 && k + i < l.size(); i++) motion[i] = l.n(k + i);
				// The same Anim goes to every state in the range, and a later line for a state
				// replaces it.
				for(int st = r[0]; st <= r[1]; st++) s.anims.put(st, new Anim(steps, motion));
			}
			case "glyphs" -> {
				for(int k = 2; k < l.size(); k++){
					// Each glyph takes the part id and the frame id one above the highest so far,
					// so glyphs are appended after parts and frames already given; the first
					// argument is the height shared by every glyph on the line.
					int p = s.parts.isEmpty()? 0 : s.parts.lastKey() + 1;
					s.parts.put(p, new int[]{0, 0, l.n(k), l.n(1)});
					Frame f = new Frame();
					f.refs.write(new byte[]{(byte) p, 0, 0, 0});
					f.n = 1;
					s.frames.put(s.frames.isEmpty()? 0 : s.frames.lastKey() + 1, f);
				}
			}
			default -> throw fail(l, "unknown command " + l.t[0]);
			}
		}
		// Sprite count must lie between 12 and 16.
		if(list.size() < 12 || list.size() > 16) throw fail(null, "sprites.txt: need 12..16 sprites, got " + list.size());
		return list;
	}

	static byte[] spriteRecord(List<Sprite> list) throws IOException {
		Out o = new Out();
		// Each sprite body is written after its u16 length, so a reader can skip a sprite without
		// parsing it.
		o.writeShort(list.size());
		for(int id = 0; id < list.size(); id++){
			Sprite s = list.get(id);
			String where = "sprites.txt: sprite " + id;
			// The counts run to the highest key plus one; ids with no line are written as four
			// zero bytes for a part, or an empty frame with no references.
			int P = s.parts.isEmpty()? 0 : s.parts.lastKey() + 1;
			int F = s.frames.isEmpty()? 0 : s.frames.lastKey() + 1;
			Out b = new Out();
			b.writeShort(s.type);
			b.writeShort(P);
			for(int p = 0; p < P; p++)
				for(int v : s.parts.getOrDefault(p, new int[4])) b.writeByte(v);
			b.writeShort(F);
			for(int f = 0; f < F; f++){
				Frame fr = s.frames.getOrDefault(f, new Frame());
				byte[] refs = fr.refs.bytes();
				// References may name only parts of this sprite; refs[i] is the part byte of each
				// 4-byte reference, read unsigned.
				for(int i = 0; i < refs.length; i += 4)
					if((refs[i] & 255) >= P) throw fail(null, where + " frame " + f + ": no part " + (refs[i] & 255));
				// Flag 0x80 means a box follows and 0x40 means an alt follows; when both are
				// present the box comes first.
				b.writeByte((fr.box != null? 0x80 : 0) | (fr.alt != null? 0x40 : 0));
				b.writeByte(fr.n);
				b.write(refs);
				for(int[] box : new int[][]{fr.box, fr.alt})
					if(box != null) for(int v : box) b.writeByte(v);
			}
			// Anim states must run from 0 with no gaps, unlike parts and frames.
			int S = s.anims.isEmpty()? 0 : s.anims.lastKey() + 1;
			b.writeShort(S);
			for(int st = 0; st < S; st++){
				Anim a = s.anims.get(st);
				if(a == null) throw fail(null, where + ": no anim for state " + st);
				int flags = 0;
				// One bit for each nonzero motion value; if any bit is set, all four values are
				// written as shorts. velX 2 alone gives flags 1 followed by 2, 0, 0, 0.
				for(int i = 0; i < 4; i++) if(a.motion[i] != 0) flags |= 1 << i;
				int k = flags != 0? 4 : 0;
				// The value is 2, plus 2 per step, plus 8 when motion is present, and it must fit
				// in one unsigned byte: 3 steps with motion give 16.
				if(2 + 2 * a.steps.size() + 2 * k > 255) throw fail(null, where + " state " + st + ": too many frames");
				b.writeByte(2 + 2 * a.steps.size() + 2 * k);
				b.writeByte(a.steps.size());
				for(int[] fd : a.steps){
					// Each step must name a frame below the frame count F.
					if(fd[0] >= F) throw fail(null, where + " state " + st + ": no frame " + fd[0]);
					b.writeByte(fd[0]);
					b.writeByte(fd[1]);
				}
				b.writeByte(flags);
				for(int i = 0; i < k; i++) b.writeShort(a.motion[i]);
			}
			byte[] body = b.bytes();
			o.writeShort(body.length);
			o.write(body);
		}
		return o.bytes();
	}

	static List<byte[]> banks(List<Sprite> sprites) throws IOException {
		TreeMap<Integer, byte[]> recs = new TreeMap<>();
		List<Line> lines = read("banks.txt");
		// A bank's record is built only when the next bank line is read; this extra line flushes
		// the last bank, and its id -1 builds nothing later.
		lines.add(new Line("banks.txt", new String[]{"bank", "-1", "0"}));
		int rec = -1, H = 0;
		List<short[]> pals = new ArrayList<>();
		Map<Integer, Integer> fills = new HashMap<>();
		for(Line l : lines){
			switch(l.t[0]){
			case "bank" -> {
				if(rec >= 0){
					// Bank 0 sizes its bitmaps from sprites of type 99, bank 1 from type 98, and
					// any other bank from type 95.
					int type = rec == 0? 99 : rec == 1? 98 : 95;
					// For each part index, need keeps the largest w*h over all sprites of that
					// type: part 2 being 8x16 in one sprite and 10x10 in another needs 128 bytes.
					TreeMap<Integer, Integer> need = new TreeMap<>();
					for(Sprite s : sprites) if(s.type == type)
						for(Map.Entry<Integer, int[]> p : s.parts.entrySet())
							need.merge(p.getKey(), p.getValue()[2] * p.getValue()[3], Math::max);
					// With no matching parts, one bitmap is still written.
					int N = need.isEmpty()? 1 : need.lastKey() + 1;
					Out data = new Out(), o = new Out();
					int[] start = new int[N];
					for(int n = 0; n < N; n++){
						start[n] = data.size();
						// The colour index defaults to 1 and must be below the palette size H.
						int c = fills.getOrDefault(n, 1);
						if(c >= H) throw fail(l, "bank " + rec + ": colour index " + c + " >= " + H);
						// Each bitmap gets at least one byte, even when the part's size is zero.
						for(int i = Math.max(1, need.getOrDefault(n, 1)); i > 0; i--) data.writeByte(c);
					}
					if(pals.size() < 5) throw fail(l, "bank " + rec + " needs at least 5 palettes");
					// After a 32-bit 0 and bit depth 8 come the data length, the palette count and
					// the colours per palette, then the palettes, the pixels, a u16 bitmap count
					// and each bitmap's start offset within the data.
					o.writeInt(0);
					o.writeByte(8);
					o.writeInt(data.size());
					o.writeByte(pals.size());
					o.writeByte(H);
					for(short[] p : pals) for(short c : p) o.writeShort(c);
					o.write(data.bytes());
					o.writeShort(N);
					for(int v : start) o.writeInt(v);
					recs.put(rec, o.bytes());
				}
				rec = l.n(1);
				H = l.n(2);
				pals.clear();
				fills.clear();
			}
			case "pal" -> {
				if(l.size() - 1 != H) throw fail(l, "palette needs " + H + " colours");
				short[] p = new short[H];
				for(int i = 0; i < H; i++) p[i] = (short) hex(l, l.t[i + 1]);
				pals.add(p);
			}
			case "fill" -> {
				int[] r = range(l, l.t[1]);
				for(int n = r[0]; n <= r[1]; n++) fills.put(n, l.n(2));
			}
			default -> throw fail(l, "unknown command " + l.t[0]);
			}
		}
		// Three records that also pass contiguous can only have ids 0, 1 and 2; a repeated bank id
		// overwrites its record and leaves fewer than three.
		if(recs.size() != 3) throw fail(null, "banks.txt: need banks 0, 1 and 2");
		return contiguous(recs, "/8.b record");
	}

	static byte[] strings() throws IOException {
		// Every line is kept verbatim, blank lines and lines starting with '#' included, because
		// read is not used; writeUTF stores a u16 length and modified UTF-8, so a string that
		// encodes to over 65535 bytes makes it throw.
		List<String> s = Files.readAllLines(dir.resolve("strings.txt"), StandardCharsets.UTF_8);
		if(s.size() < 94) throw fail(null, "strings.txt: need at least 94 lines, got " + s.size());
		if(s.get(28).indexOf('|') < 0) throw fail(null, "strings.txt:29 (string 28) needs a '|'");
		Out o = new Out();
		o.writeShort(s.size());
		for(String t : s) o.writeUTF(t);
		return o.bytes();
	}

	static byte[] tiles() throws IOException {
		List<byte[]> sets = new ArrayList<>();
		for(Line l : read("tiles.txt")){
			if(l.t[0].equals("tileset")){
				if(l.n(1) != sets.size()) throw fail(l, "expected tileset " + sets.size());
				byte[] b = new byte[64];
				// Every one of the 64 entries starts with the tileset's byte, or F0 when none is
				// given.
				Arrays.fill(b, (byte) (l.size() > 2? hex(l, l.t[2]) : 0xF0));
				sets.add(b);
			}else if(l.t[0].equals("attr") && !sets.isEmpty()){
				int[] r = range(l, l.t[1]);
				// attr lines edit the most recent tileset, and their ids index its 64-byte array
				// directly, so they must be 0 to 63.
				for(int id = r[0]; id <= r[1]; id++) sets.get(sets.size() - 1)[id] = (byte) hex(l, l.t[2]);
			}else throw fail(l, "expected tileset or attr");
		}
		return table(sets);
	}

	/** Returns {level record, object block}. */
	static byte[][] level(int n, int types) throws IOException {
		// Outside a map each line is a command; between map and end each non-empty line is a row
		// of legend characters.
		String name = "levels/" + n + ".txt";
		List<String> raw = Files.readAllLines(dir.resolve(name), StandardCharsets.UTF_8);
		Map<Character, int[]> legend = new HashMap<>();
		List<String> rows = new ArrayList<>();
		Out objs = new Out();
		int tileset = -1, count = 0, lastType = -1, heroes = 0;
		boolean inMap = false;
		for(int i = 0; i < raw.size(); i++){
			// Only trailing space is stripped, so leading spaces stay part of a map row and count
			// toward its length, and every row must match the first row's length.
			String s = raw.get(i).stripTrailing();
			Line l = new Line(name + ":" + (i + 1), s.trim().split("\\s+"));
			if(inMap){
				if(s.trim().equals("end")) inMap = false;
				else if(!s.isEmpty()){
					if(!rows.isEmpty() && s.length() != rows.get(0).length()) throw fail(l, "row length " + s.length() + ", expected " + rows.get(0).length());
					for(char c : s.toCharArray()) if(!legend.containsKey(c)) throw fail(l, "no legend for '" + c + "'");
					rows.add(s);
				}
				continue;
			}
			if(s.isBlank() || s.trim().startsWith("#")) continue;
			String[] t = l.t;
			// '#' starts a comment only from the third token on, so a legend character '#' in the
			// second position is kept.
			int len = 0;
			while(len < t.length && (len < 2 || !t[len].startsWith("#"))) len++;
			l = new Line(l.where, Arrays.copyOf(t, len));
			switch(t[0]){
			case "tileset" -> tileset = l.n(1);
			// Front and back tile ids are hex, and only the first character of the legend token
			// counts.
			case "legend" -> legend.put(t[1].charAt(0), new int[]{hex(l, t[2]), hex(l, t[3])});
			case "map" -> inMap = true;
			case "obj" -> {
				// extra is the number of tokens after the ten fixed ones, from obj through b.
				int type = l.n(1), x = l.n(4), y = l.n(5), extra = l.size() - 10;
				if(type < lastType) throw fail(l, "objects must be sorted by type (" + type + " after " + lastType + ")");
				if(type < 0 || type >= types) throw fail(l, "no actor type " + type);
				// x and y must fit in 12 bits each, and the extra count in 7 bits.
				if(x < 0 || x > 4095 || y < 0 || y > 4095 || extra < 0 || extra > 127) throw fail(l, "bad position or field count");
				// The minimum number of extra bytes depends on the type and, for type 0, on the
				// state: type 0 in state 7 needs 3 and type 5 needs 5.
				int st = l.n(2), min = type == 5? 5 : type == 9? 6 : type == 1? 4 : type == 3? 3
						: type == 0 && Set.of(4, 7, 9, 16, 17, 20).contains(st)? 3 : 0;
				if(extra < min) throw fail(l, "type " + type + " state " + st + " needs " + min + " extra bytes");
				lastType = type;
				if(type == 4) heroes++;
				count++;
				// Each object starts with a u16 length: 11 fixed bytes plus its extra bytes.
				objs.writeShort(11 + extra);
				// The fifth byte packs bits 8 to 11 of x in its low nibble and of y in its high
				// nibble: x 300 and y 520 give 0x21, followed by 44 and 8.
				objs.write(new byte[]{(byte) type, (byte) st, (byte) hex(l, t[3]), (byte) extra,
						(byte) ((x >> 8) | (y >> 8) << 4), (byte) x, (byte) y,
						(byte) l.n(6), (byte) l.n(7), (byte) l.n(8), (byte) l.n(9)});
				// Digits with an optional leading minus are read as decimal, and anything else,
				// such as FF, as hex.
				for(int k = 10; k < l.size(); k++) objs.writeByte(t[k].matches("-?\\d+")? l.n(k) : hex(l, t[k]));
			}
			default -> throw fail(l, "unknown command " + t[0]);
			}
		}
		// A Line with no tokens, used only for the file name in the messages below.
		Line at = new Line(name, null);
		if(inMap) throw fail(at, "map without end");
		if(rows.isEmpty() || tileset < 0) throw fail(at, "needs tileset and map");
		if(heroes != 1) throw fail(at, "needs exactly one hero (type 4), found " + heroes);
		if(count > 77) throw fail(at, "at most 77 objects");
		int w = rows.get(0).length(), h = rows.size();
		Out m = new Out();
		// The 32-bit length 7 + 2*w*h matches the bytes that follow it: three u16 fields, the
		// tileset byte and two bytes per cell, so a 20x15 map gives 607.
		m.writeShort(1);
		m.writeInt(7 + 2 * w * h);
		m.writeShort(0);
		m.writeShort(w);
		m.writeShort(h);
		m.writeByte(tileset);
		for(String r : rows)
			for(char c : r.toCharArray()){
				m.writeByte(legend.get(c)[0]);
				m.writeByte(legend.get(c)[1]);
			}
		Out block = new Out();
		// The object block is a u16 count followed by the objects in file order, which the check
		// above keeps sorted by type.
		block.writeShort(count);
		block.write(objs.bytes());
		return new byte[][]{m.bytes(), block.bytes()};
	}
}
