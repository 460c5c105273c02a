import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// The picture processor, drawn a scanline at a time
final class Ppu {

	// The picture in palette indices, 256x240
	byte[] screen = new byte[256 * 240];
	// Sprite memory
	byte[] oam = new byte[256];
	// Registers $2000, $2001, $2002 and $2003
	int ctrl, mask, status, oamAddr;
	// Name tables, palette RAM and the cartridge's pattern tables
	private byte[] vram = new byte[2048], palette = new byte[32], chr;
	private boolean chrRam, vertical;
	// VRAM address, its temporary latch, fine X scroll and the read buffer
	private int v, t, fineX, buffer;
	// Write toggle of $2005 and $2006
	private boolean w;
	// Pixels of the current line drawn by the background and by a sprite
	private boolean[] opaque = new boolean[256], drawn = new boolean[256];
	private Nes nes;

	Ppu(Nes nes, byte[] chr, boolean chrRam, boolean vertical) {
		this.nes = nes;
		this.chr = chr;
		this.chrRam = chrRam;
		this.vertical = vertical;
	}

	// Name table mirroring and palette mirrors
	private int index(int addr) {
		if (addr >= 0x3F00) {
			addr &= 0x1F;
			// $3F10, $14, $18 and $1C are the same cells as $3F00, $04, $08 and $0C.
			return (addr & 0x13) == 0x10 ? addr & 0xF : addr;
		}
		// Vertical mirroring keeps bit 10, so $2800 shares with $2000. Horizontal mirroring moves
		// bit 11 into bit 10, so $2400 shares with $2000 and $2800 maps to $400.
		return vertical ? addr & 0x7FF : (addr >> 1 & 0x400) | (addr & 0x3FF);
	}

	private int fetch(int addr) {
		if (addr < 0x2000) {
			return chr[addr] & 0xFF;
		}
		return (addr < 0x3F00 ? vram : palette)[index(addr)] & 0xFF;
	}

	int read(int reg) {
		if (reg == 2) {
			int r = status;
			// This read clears vblank and the toggle, so the next $2005 or $2006 write counts as
			// the first.
			status &= 0x7F;
			w = false;
			return r;
		} else if (reg == 4) {
			return oam[oamAddr] & 0xFF;
		} else if (reg == 7) {
			// Reads are buffered, but for the palette
			int addr = v & 0x3FFF;
			// Palette reads return at once, but the buffer is filled from the name table beneath
			// them: $3F00 fills from $2F00.
			int r = addr >= 0x3F00 ? fetch(addr) : buffer;
			buffer = fetch(addr < 0x3F00 ? addr : addr - 0x1000);
			v += (ctrl & 4) != 0 ? 32 : 1;
			return r;
		}
		return 0;
	}

	void write(int reg, int val) {
		switch (reg) {
		case 0:
			// Enabling NMI during vblank raises it at once
			if ((val & ~ctrl & status & 0x80) != 0) {
				nes.nmi = true;
			}
			ctrl = val;
			t = (t & 0x73FF) | (val & 3) << 10;
			break;
		case 1:
			mask = val;
			break;
		case 3:
			oamAddr = val;
			break;
		case 4:
			oam[oamAddr] = (byte) val;
			oamAddr = (oamAddr + 1) & 0xFF;
			break;
		case 5:
			if (w) {
				t = (t & 0x0C1F) | (val & 7) << 12 | (val & 0xF8) << 2;
			} else {
				t = (t & 0x7FE0) | val >> 3;
				fineX = val & 7;
			}
			w = !w;
			break;
		case 6:
			if (w) {
				// v changes only on the second $2006 write.
				t = (t & 0x7F00) | val;
				v = t;
			} else {
				t = (t & 0xFF) | (val & 0x3F) << 8;
			}
			w = !w;
			break;
		case 7:
			int addr = v & 0x3FFF;
			// Palette entries keep only 6 bits, so indexes into colors stay within 0-63.
			if (addr >= 0x2000) {
				(addr < 0x3F00 ? vram : palette)[index(addr)] = (byte) (addr < 0x3F00 ? val : val & 0x3F);
			} else if (chrRam) {
				chr[addr] = (byte) val;
			}
			v += (ctrl & 4) != 0 ? 32 : 1;
			break;
		}
	}

	// Start of a scanline: 0-239 are drawn, 241 starts vblank, 261 ends it
	void scanline(int line) {
		boolean rendering = (mask & 0x18) != 0;
		if (line < 240) {
			if (rendering) {
				v = (v & 0x7BE0) | (t & 0x041F);
			}
			drawLine(line);
			if (rendering) {
				// Next fine Y, then coarse Y, wrapping at row 30
				if ((v & 0x7000) != 0x7000) {
					v += 0x1000;
				} else {
					int row = (v >> 5) & 0x1F;
					// Row 29 is the last tile row, and passing it flips the vertical name table.
					// Rows 30 and 31 wrap to 0 without a flip.
					if (row == 29) {
						row = 0;
						v ^= 0x800;
					} else {
						row = (row + 1) & 0x1F;
					}
					v = (v & 0x0C1F) | row << 5;
				}
			}
		} else if (line == 241) {
			status |= 0x80;
			if ((ctrl & 0x80) != 0) {
				nes.nmi = true;
			}
		} else if (line == 261) {
			// All status bits clear here, including sprite 0 hit.
			status = 0;
			if (rendering) {
				v = (v & 0x041F) | (t & 0x7BE0);
			}
		}
	}

	private void drawLine(int line) {
		int base = line * 256;
		for (int px = 0; px < 256; px++) {
			screen[base + px] = palette[0];
			opaque[px] = drawn[px] = false;
		}
		if ((mask & 8) != 0) {
			int addr = v;
			// Drawing 33 tiles lets a fine X of 1-7 still fill all 256 pixels.
			for (int tile = 0; tile < 33; tile++) {
				int name = fetch(0x2000 | (addr & 0xFFF));
				int attribute = fetch(0x23C0 | (addr & 0xC00) | (addr >> 4 & 0x38) | (addr >> 2 & 7));
				// Bit 1 of coarse X and coarse Y picks one of four 2-bit fields, shifted by 0, 2,
				// 4 or 6.
				int group = (attribute >> ((addr >> 4 & 4) | (addr & 2)) & 3) << 2;
				int row = (ctrl & 0x10) << 8 | name << 4 | addr >> 12;
				int lo = fetch(row), hi = fetch(row + 8);
				for (int b = 0; b < 8; b++) {
					int px = tile * 8 + b - fineX;
					int color = (lo >> (7 - b) & 1) | (hi >> (7 - b) & 1) << 1;
					if (px >= 0 && px < 256 && color != 0 && (px >= 8 || (mask & 2) != 0)) {
						opaque[px] = true;
						screen[base + px] = palette[group | color];
					}
				}
				// Next coarse X, into the next name table at 32
				addr = (addr & 0x1F) == 31 ? (addr & 0x7FE0) ^ 0x400 : addr + 1;
			}
		}
		if ((mask & 0x10) != 0) {
			int height = (ctrl & 0x20) != 0 ? 16 : 8;
			// The first eight sprites on the line, lower ones in front
			for (int k = 0, count = 0; k < 256 && count < 8; k += 4) {
				int row = line - (oam[k] & 0xFF) - 1;
				if (row < 0 || row >= height) {
					continue;
				}
				count++;
				int tile = oam[k + 1] & 0xFF, attr = oam[k + 2] & 0xFF, x = oam[k + 3] & 0xFF;
				if ((attr & 0x80) != 0) {
					row = height - 1 - row;
				}
				// For 8x16 sprites, tile bit 0 picks the table. Rows 8-15 come from the next tile,
				// 16 bytes on.
				int addr = height == 16 ? ((tile & 1) << 12 | (tile & 0xFE) << 4) + ((row & 8) << 1) + (row & 7)
						: (ctrl & 8) << 9 | tile << 4 | row;
				int lo = fetch(addr), hi = fetch(addr + 8);
				for (int b = 0; b < 8 && x + b < 256; b++) {
					int px = x + b, bit = (attr & 0x40) != 0 ? b : 7 - b;
					int color = (lo >> bit & 1) | (hi >> bit & 1) << 1;
					// drawn is set even for sprites behind the background, so a later sprite
					// cannot show through them.
					if (color == 0 || drawn[px] || (px < 8 && (mask & 4) == 0)) {
						continue;
					}
					drawn[px] = true;
					// Sprite 0 hit needs an opaque background pixel and is never set at x 255.
					if (k == 0 && opaque[px] && px != 255) {
						status |= 0x40;
					}
					if ((attr & 0x20) == 0 || !opaque[px]) {
						screen[base + px] = palette[0x10 | (attr & 3) << 2 | color];
					}
				}
			}
		}
	}

	void save(DataOutputStream out) throws IOException {
		int[] regs = { ctrl, mask, status, oamAddr, v, t, fineX, buffer, w ? 1 : 0 };
		for (int k = 0; k < regs.length; k++) {
			out.writeInt(regs[k]);
		}
		out.write(vram);
		out.write(oam);
		out.write(palette);
		if (chrRam) {
			out.write(chr);
		}
	}

	void load(DataInputStream in) throws IOException {
		ctrl = in.readInt();
		mask = in.readInt();
		status = in.readInt();
		oamAddr = in.readInt();
		v = in.readInt();
		t = in.readInt();
		fineX = in.readInt();
		buffer = in.readInt();
		w = in.readInt() != 0;
		in.readFully(vram);
		in.readFully(oam);
		in.readFully(palette);
		if (chrRam) {
			in.readFully(chr);
		}
	}
}
