import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CpuTest {

	@Test
	public void flagsOfArithmeticComparesAndBranches() {
		// The program starts at $80E8 so that its last branch crosses a page
		byte[] prg = new byte[0x4000];
		// $50 + $50 = $A0 sets V and N. $FF + 1 = 0 sets Z and C.
		int[] program = { 0x18, 0xA9, 0x50, 0x69, 0x50, // CLC, LDA #$50, ADC #$50
				0x38, 0xA9, 0x50, 0xE9, 0xB0, // SEC, LDA #$50, SBC #$B0
				0xA9, 0xFF, 0x69, 0x01, // LDA #$FF, ADC #$01
				0xC9, 0x01, 0xC9, 0x00, // CMP #$01, CMP #$00
				0xD0, 0x02, 0xF0, 0x10 }; // BNE +2, BEQ +16
		for (int k = 0; k < program.length; k++) {
			prg[0xE8 + k] = (byte) program[k];
		}
		// The reset vector $80E8 is read from prg[$3FFC], since 16 KB is mirrored at $C000.
		prg[0x3FFC] = (byte) 0xE8;
		prg[0x3FFD] = (byte) 0x80;
		Nes cpu = new Nes(prg, new byte[0x2000], true, false);

		run(cpu, 3);
		assertEquals(0xA0, cpu.a);
		assertTrue(cpu.v && cpu.n && !cpu.c && !cpu.z);
		run(cpu, 3);
		assertEquals(0xA0, cpu.a);
		assertTrue(cpu.v && !cpu.c);
		run(cpu, 2);
		assertEquals(0, cpu.a);
		assertTrue(cpu.z && cpu.c && !cpu.v && !cpu.n);
		run(cpu, 1);
		// CMP #$01 with A=0 gives $FF, setting N and clearing C.
		assertTrue(!cpu.c && cpu.n && !cpu.z);
		run(cpu, 1);
		assertTrue(cpu.c && cpu.z && !cpu.n);
		// Not taken, then taken across a page
		assertEquals(2, cpu.step());
		assertEquals(0x80FC, cpu.pc);
		// BEQ goes from $80FE + $10 to $810E, crossing a page, so it costs 2 + 2 cycles.
		assertEquals(4, cpu.step());
		assertEquals(0x810E, cpu.pc);
	}

	private static void run(Nes cpu, int instructions) {
		for (int k = 0; k < instructions; k++) {
			cpu.step();
		}
	}
}
