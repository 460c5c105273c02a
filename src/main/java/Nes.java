import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// The emulated console: 6502 CPU, memory map, NROM cartridge and controller 1
final class Nes {

	// Addressing mode of each opcode: 0 implied, accumulator, relative or
	// indirect, 1 immediate, 2 zero page, 3 zero page X, 4 zero page Y,
	// 5 absolute, 6 absolute X, 7 absolute Y, 8 (indirect X), 9 (indirect) Y
	private static final String MODES = "0800022001000550090003300700066058002220010055500900033007000660"
			+ "0800022001005550090003300700066008000220010005500900033007000660"
			+ "0800222000005550090033400700060018102220010055500900334007006670"
			+ "1800222001005550090003300700066018002220010055500900033007000660";
	// Base cycles of each opcode
	private static final String CYCLES = "7622235232222462252224622422247266223352422244622522246224222472"
			+ "6622235232223462252224622422247266222352422254622522246224222472"
			+ "2622333222224442262244422522252226223332222244422522444224224442"
			+ "2622335222224462252224622422247226223352222244622522246224222472";

	// Work RAM
	byte[] ram = new byte[2048];
	// Cartridge program ROM
	private byte[] prg;
	// Picture processor
	Ppu ppu;
	// CPU registers
	int a, x, y, s, pc;
	// CPU flags
	boolean c, z, i, d, v, n;
	// Pending NMI, raised by the PPU
	boolean nmi;
	// Buttons held on controller 1, its shift register and strobe
	int buttons;
	private int shift;
	private boolean strobe;
	// Cycles of the current instruction
	private int cycles;
	// Effective address and page crossing of the operand
	private int ea;
	private boolean crossed;
	// PPU dots left over from the last scanline
	private int dots;

	Nes(byte[] prg, byte[] chr, boolean chrRam, boolean vertical) {
		this.prg = prg;
		ppu = new Ppu(this, chr, chrRam, vertical);
		s = 0xFD;
		reset();
	}

	// Reset button: RAM survives
	void reset() {
		// The reset vector is little endian. With 16 KB of PRG, $FFFC reads prg[$3FFC].
		pc = read(0xFFFC) | read(0xFFFD) << 8;
		// Reset lowers S by three without writing the stack. After the constructor's $FD, power on
		// leaves S at $FA.
		s = (s - 3) & 0xFF;
		i = true;
		ppu.ctrl = ppu.mask = 0;
	}

	int read(int addr) {
		if (addr < 0x2000) {
			// The 2 KB RAM repeats four times below $2000, so $0800 reads ram[0].
			return ram[addr & 0x7FF] & 0xFF;
		} else if (addr < 0x4000) {
			// PPU registers repeat every 8 bytes up to $3FFF, so $2009 is register 1.
			return ppu.read(addr & 7);
		} else if (addr == 0x4016) {
			if (strobe) {
				// While strobe is high every read reloads the register, so only bit 0 comes back.
				shift = buttons;
			}
			int bit = shift & 1;
			// Ones are shifted in, so reads after the eighth return 1.
			shift = shift >> 1 | 0x80;
			return bit | 0x40;
		} else if (addr >= 0x8000) {
			// prg.length must be a power of two. 16 KB appears at both $8000 and $C000, and 32 KB
			// fills the range.
			return prg[addr & (prg.length - 1)] & 0xFF;
		}
		// Other addresses read 0, and writes to them are dropped.
		return 0;
	}

	void write(int addr, int val) {
		if (addr < 0x2000) {
			ram[addr & 0x7FF] = (byte) val;
		} else if (addr < 0x4000) {
			ppu.write(addr & 7, val);
		} else if (addr == 0x4014) {
			// OAM DMA from a CPU page
			for (int k = 0; k < 256; k++) {
				// The copy starts at oamAddr and wraps at 256. Reads go through read, so a page
				// such as $40 advances the controller shift register.
				ppu.oam[(ppu.oamAddr + k) & 0xFF] = (byte) read(val << 8 | k);
			}
			// The stall is added to the cycles of the STA that wrote $4014. This works only
			// because step sets cycles before it runs the write.
			cycles += 513;
		} else if (addr == 0x4016) {
			strobe = (val & 1) != 0;
			shift = buttons;
		}
	}

	// One frame: 262 scanlines of 341 dots, three dots a CPU cycle
	void frame() {
		for (int line = 0; line < 262; line++) {
			ppu.scanline(line);
			// dots carries the overshoot to the next line. A line of 341 dots is 113 cycles plus 2
			// dots, so after 114 cycles dots is -1 and the next line runs 340.
			for (dots += 341; dots > 0; dots -= 3 * step()) {
			}
		}
	}

	private void push(int val) {
		write(0x100 | s, val);
		s = (s - 1) & 0xFF;
	}

	private int pull() {
		s = (s + 1) & 0xFF;
		return read(0x100 | s);
	}

	int flags() {
		// Bit 5 always reads as set. B (0x10) is not stored; PHP and BRK add it only when pushing.
		return (n ? 0x80 : 0) | (v ? 0x40 : 0) | 0x20 | (d ? 8 : 0)
				| (i ? 4 : 0) | (z ? 2 : 0) | (c ? 1 : 0);
	}

	/**
	 * Bits 5 and 4 are dropped, so PLP and RTI cannot store them.
	 */
	void setFlags(int p) {
		n = (p & 0x80) != 0;
		v = (p & 0x40) != 0;
		d = (p & 8) != 0;
		i = (p & 4) != 0;
		z = (p & 2) != 0;
		c = (p & 1) != 0;
	}

	private int nz(int val) {
		z = val == 0;
		n = (val & 0x80) != 0;
		return val;
	}

	private void interrupt(int vector, int breakFlag) {
		push(pc >> 8);
		push(pc & 0xFF);
		// breakFlag is 0x10 for BRK and 0 for NMI, so the pushed byte tells them apart.
		push(flags() | breakFlag);
		i = true;
		pc = read(vector) | read(vector + 1) << 8;
	}

	// Operand read, with the page crossing cycle
	private int operand() {
		// Only instructions that read call operand(), so stores and read-modify-write never add
		// the page-crossing cycle.
		if (crossed) {
			cycles++;
		}
		return read(ea);
	}

	private int address(int mode) {
		int base;
		crossed = false;
		switch (mode) {
		case 1:
			return pc++;
		case 2:
			return read(pc++);
		case 3:
			// Zero page indexing wraps within page 0: $F0 plus X=$20 gives $10.
			return (read(pc++) + x) & 0xFF;
		case 4:
			return (read(pc++) + y) & 0xFF;
		case 5:
			pc += 2;
			return read(pc - 2) | read(pc - 1) << 8;
		case 6:
		case 7:
			pc += 2;
			base = read(pc - 2) | read(pc - 1) << 8;
			break;
		case 8:
			base = (read(pc++) + x) & 0xFF;
			// A pointer at $FF takes its high byte from $00.
			return read(base) | read((base + 1) & 0xFF) << 8;
		case 9:
			base = read(pc++);
			base = read(base) | read((base + 1) & 0xFF) << 8;
			break;
		default:
			// Implied, accumulator and relative modes use no address. Branches read their own
			// offset.
			return 0;
		}
		// (Indirect),Y with base $12FF and Y=1 gives $1300, which counts as a crossed page.
		int addr = (base + (mode == 6 ? x : y)) & 0xFFFF;
		crossed = (addr ^ base) > 0xFF;
		return addr;
	}

	private void adc(int m) {
		int r = a + m + (c ? 1 : 0);
		// V is set when both inputs differ in sign from the result: $50 + $50 = $A0 sets V.
		v = ((a ^ r) & (m ^ r) & 0x80) != 0;
		c = r > 0xFF;
		a = nz(r & 0xFF);
	}

	private void compare(int reg, int m) {
		c = reg >= m;
		nz((reg - m) & 0xFF);
	}

	// Shifts and rotations of the accumulator or of memory
	private void shift(int op) {
		boolean accumulator = (op & 0x1F) == 0x0A;
		int m = accumulator ? a : read(ea);
		int r;
		// Opcodes below $40 are ASL and ROL, the rest LSR and ROR. The $20 and $60 ranges rotate
		// the carry in.
		if (op < 0x40) {
			// The old carry is used here before the next line replaces it.
			r = m << 1 | (op >= 0x20 && c ? 1 : 0);
			c = m > 0x7F;
		} else {
			r = m >> 1 | (op >= 0x60 && c ? 0x80 : 0);
			c = (m & 1) != 0;
		}
		r = nz(r & 0xFF);
		if (accumulator) {
			a = r;
		} else {
			write(ea, r);
		}
	}

	// Runs one instruction or interrupt, returns its cycles
	int step() {
		if (nmi) {
			nmi = false;
			interrupt(0xFFFA, 0);
			return 7;
		}
		int op = read(pc);
		pc = (pc + 1) & 0xFFFF;
		cycles = CYCLES.charAt(op) - '0';
		// Decoding moves pc past the operand, so JSR pushes pc - 1, the address of its last byte.
		ea = address(MODES.charAt(op) - '0');
		switch (op) {
		case 0x61: case 0x65: case 0x69: case 0x6D: case 0x71: case 0x75: case 0x79: case 0x7D: // ADC
			adc(operand());
			break;
		case 0xE1: case 0xE5: case 0xE9: case 0xED: case 0xF1: case 0xF5: case 0xF9: case 0xFD: // SBC
			// SBC adds the inverted operand. With C set, $50 - $B0 = $50 + $4F + 1 = $A0; C is
			// cleared, meaning a borrow.
			adc(operand() ^ 0xFF);
			break;
		case 0x21: case 0x25: case 0x29: case 0x2D: case 0x31: case 0x35: case 0x39: case 0x3D: // AND
			a = nz(a & operand());
			break;
		case 0x01: case 0x05: case 0x09: case 0x0D: case 0x11: case 0x15: case 0x19: case 0x1D: // ORA
			a = nz(a | operand());
			break;
		case 0x41: case 0x45: case 0x49: case 0x4D: case 0x51: case 0x55: case 0x59: case 0x5D: // EOR
			a = nz(a ^ operand());
			break;
		case 0xA1: case 0xA5: case 0xA9: case 0xAD: case 0xB1: case 0xB5: case 0xB9: case 0xBD: // LDA
			a = nz(operand());
			break;
		case 0xA2: case 0xA6: case 0xAE: case 0xB6: case 0xBE: // LDX
			x = nz(operand());
			break;
		case 0xA0: case 0xA4: case 0xAC: case 0xB4: case 0xBC: // LDY
			y = nz(operand());
			break;
		case 0x81: case 0x85: case 0x8D: case 0x91: case 0x95: case 0x99: case 0x9D: // STA
			write(ea, a);
			break;
		case 0x86: case 0x8E: case 0x96: // STX
			write(ea, x);
			break;
		case 0x84: case 0x8C: case 0x94: // STY
			write(ea, y);
			break;
		case 0xC1: case 0xC5: case 0xC9: case 0xCD: case 0xD1: case 0xD5: case 0xD9: case 0xDD: // CMP
			compare(a, operand());
			break;
		case 0xE0: case 0xE4: case 0xEC: // CPX
			compare(x, operand());
			break;
		case 0xC0: case 0xC4: case 0xCC: // CPY
			compare(y, operand());
			break;
		case 0x24: case 0x2C: { // BIT
			int m = read(ea);
			z = (a & m) == 0;
			n = (m & 0x80) != 0;
			v = (m & 0x40) != 0;
			break;
		}
		case 0x06: case 0x0A: case 0x0E: case 0x16: case 0x1E: // ASL
		case 0x26: case 0x2A: case 0x2E: case 0x36: case 0x3E: // ROL
		case 0x46: case 0x4A: case 0x4E: case 0x56: case 0x5E: // LSR
		case 0x66: case 0x6A: case 0x6E: case 0x76: case 0x7E: // ROR
			shift(op);
			break;
		case 0xC6: case 0xCE: case 0xD6: case 0xDE: // DEC
			write(ea, nz((read(ea) - 1) & 0xFF));
			break;
		case 0xE6: case 0xEE: case 0xF6: case 0xFE: // INC
			write(ea, nz((read(ea) + 1) & 0xFF));
			break;
		case 0xCA: x = nz((x - 1) & 0xFF); break; // DEX
		case 0x88: y = nz((y - 1) & 0xFF); break; // DEY
		case 0xE8: x = nz((x + 1) & 0xFF); break; // INX
		case 0xC8: y = nz((y + 1) & 0xFF); break; // INY
		case 0xAA: x = nz(a); break; // TAX
		case 0xA8: y = nz(a); break; // TAY
		case 0xBA: x = nz(s); break; // TSX
		case 0x8A: a = nz(x); break; // TXA
		case 0x9A: s = x; break; // TXS
		case 0x98: a = nz(y); break; // TYA
		case 0x18: c = false; break; // CLC
		case 0x38: c = true; break; // SEC
		case 0x58: i = false; break; // CLI
		case 0x78: i = true; break; // SEI
		case 0xB8: v = false; break; // CLV
		case 0xD8: d = false; break; // CLD
		case 0xF8: d = true; break; // SED
		case 0x48: push(a); break; // PHA
		case 0x08: push(flags() | 0x10); break; // PHP
		case 0x68: a = nz(pull()); break; // PLA
		case 0x28: setFlags(pull()); break; // PLP
		case 0x10: case 0x30: case 0x50: case 0x70: case 0x90: case 0xB0: case 0xD0: case 0xF0: { // Branches
			// The offset is signed and counted from the next instruction, so $FE loops on the
			// branch itself.
			int offset = (byte) read(pc);
			pc = (pc + 1) & 0xFFFF;
			// Bits 7-6 pick N, V, C or Z, bit 5 the value that branches
			boolean flag = op < 0x40 ? n : op < 0x80 ? v : op < 0xC0 ? c : z;
			if (flag == ((op & 0x20) != 0)) {
				int target = (pc + offset) & 0xFFFF;
				// A taken branch costs 1 extra cycle, or 2 when the target is on a different page
				// from the next instruction.
				cycles += ((target ^ pc) > 0xFF) ? 2 : 1;
				pc = target;
			}
			break;
		}
		case 0x4C: pc = ea; break; // JMP absolute
		case 0x6C: { // JMP indirect, the pointer does not cross its page
			int ptr = read(pc) | read(pc + 1) << 8;
			// A pointer at $10FF takes its high byte from $1000, not $1100.
			pc = read(ptr) | read((ptr & 0xFF00) | ((ptr + 1) & 0xFF)) << 8;
			break;
		}
		case 0x20: // JSR
			push((pc - 1) >> 8);
			push((pc - 1) & 0xFF);
			pc = ea;
			break;
		case 0x60: // RTS
			// The low byte is pulled first. The +1 may reach $10000, which is masked at the end of
			// step.
			pc = (pull() | pull() << 8) + 1;
			break;
		case 0x40: // RTI
			setFlags(pull());
			pc = pull() | pull() << 8;
			break;
		case 0x00: // BRK
			// BRK skips one padding byte, so the return address is two past the opcode.
			pc++;
			interrupt(0xFFFE, 0x10);
			break;
		default: // NOP
			break;
		}
		pc &= 0xFFFF;
		return cycles;
	}

	void save(DataOutputStream out) throws IOException {
		// load reads these fields in this same order. nmi, the controller state and dots are not
		// saved.
		int[] regs = { a, x, y, s, pc, flags() };
		for (int k = 0; k < regs.length; k++) {
			out.writeInt(regs[k]);
		}
		out.write(ram);
		ppu.save(out);
	}

	void load(DataInputStream in) throws IOException {
		a = in.readInt();
		x = in.readInt();
		y = in.readInt();
		s = in.readInt();
		pc = in.readInt();
		setFlags(in.readInt());
		in.readFully(ram);
		ppu.load(in);
	}
}
