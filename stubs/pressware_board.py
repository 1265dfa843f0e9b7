#!/usr/bin/env python3
"""Stand-in for the Pressware board: an ATmega2560 running Pressware firmware, which is a device
and cannot be had here. It opens a pseudo-terminal, links its slave at /dev/ttyUSB0 (needs root)
and answers what FXMLController sends, the way SerialListener and the validators read it.

Each open of the port resets the board: for about a second its bootloader waits for the
programmer (the avrdude stand-in in stubs/exe), then the firmware boots and prints its rev.
State (recipes, patterns, history, calibration, flashed image) lasts while this program runs.

    python3 stubs/pressware_board.py --rev 4R12            (Axis)
    python3 stubs/pressware_board.py --rev 2R34 --admin 2  (Press in Write Protect)
    python3 stubs/pressware_board.py --rev 2R20            (old Press that needs rescue)
    python3 stubs/pressware_board.py --rev 1R15 --fault 0x0042
"""
import argparse
import os
import pty
import re
import select
import signal
import sys
import time
import tty

SIGNATURE = "1e9801"
STATUS = "#Status:0000"
BOOTLOADER_WAIT = 1.0
RTOS_DELAY = 2.5
ERASE_TIME = 1.0


def name_lines(prefix, name):
    return ["%s %d %d" % (prefix, i, ord(c)) for i, c in enumerate(name)]


def axis_pattern(n, name, steps):
    lines = [">pd 8000 %d 0 0" % n] + [l + " 0" for l in name_lines(">pd 8003", name)]
    lines.append(">pd 8002 150 0 0")
    lines += [">pd 8001 %d %d %d" % s for s in steps]
    return lines + [">pd 8888 0 0 0"]


def axis_recipe(n, name, steps):
    lines = [">rd 9000 %d 0" % n] + name_lines(">rd 9002", name)
    lines += [">rd 9001 %d %d" % s for s in steps]
    return lines + [">rd 9999 0 0"]


def press_recipe(n, name, settings):
    lines = [">rd 9000 %d 0" % n] + name_lines(">rd 9001", name)
    lines += [">rd %d %d %d" % (9002 + i, a, b) for i, (a, b) in enumerate(settings)]
    return lines + [">rd 9999 0 0"]


class Board:
    def __init__(self, args):
        self.rev = args.rev
        self.admin = args.admin
        self.fault = args.fault
        self.calibrated = True
        self.boots = 0
        self.recent = []
        self.history = []
        self.patterns = {1: axis_pattern(1, "KNEAD", [(1, 2500, 300), (0, 2000, 300)]),
                         2: axis_pattern(2, "PULSE", [(1, 1200, 100), (1, 0, 100), (1, 1200, 100)])}
        if self.board() == 4:
            self.recipes = {1: axis_recipe(1, "BREAD", [(1, 600), (2, 300)]),
                            2: axis_recipe(2, "PIZZA", [(2, 900)])}
        else:
            self.recipes = {1: press_recipe(1, "ROSIN", [(200, 90), (0, 0)] + [(i, 0) for i in range(9)]),
                            2: press_recipe(2, "HASH", [(180, 120), (1, 1)] + [(i, 1) for i in range(9)])}
        self.connected = False

    # --- firmware identity --------------------------------------------------------------
    def board(self):
        return int(self.rev[0]) if self.rev else 0

    def release(self):
        digits = re.match("[0-9]*", self.rev[2:]).group() if self.rev else ""
        return int(digits) if digits else 0

    def line_protocol(self):
        return self.board() == 4 or (self.board() == 2 and self.release() >= 33)

    def slots(self):
        return 60 if self.board() == 4 else 29

    # --- port -----------------------------------------------------------------------------
    def send(self, *lines):
        if self.connected:
            self.out += "".join(l + "\r\n" for l in lines).encode()

    def later(self, delay, action):
        self.timers.append((time.monotonic() + delay, action))

    def event(self, what, detail=""):
        self.history.append("%d,%s,%s,%s" % (len(self.history) + 1, time.strftime("%Y-%m-%d %H:%M:%S"), what, detail))

    def reset(self):
        """Power-on or reset: the bootloader waits for a programmer, then the firmware boots."""
        self.timers = []
        self.mode = "bootloader"
        self.inbuf = b""
        self.line = None
        self.later(BOOTLOADER_WAIT, self.boot)

    def boot(self):
        self.mode = "firmware"
        if not self.rev:
            return  # no Pressware in flash: nothing speaks
        self.boots += 1
        self.event("boot", self.rev)
        self.send(self.info())
        if self.fault:
            self.later(RTOS_DELAY, lambda: self.send("rtos: END FAULT: ErrorCode: " + self.fault))
        else:
            self.later(RTOS_DELAY, lambda: self.send("rtos: Lets-turn-and-burn"))

    # --- bootloader -----------------------------------------------------------------------
    def bootloader(self, data):
        self.inbuf += data
        while True:
            if self.mode == "flashing":
                if len(self.inbuf) < self.flash_size:
                    return
                image, self.inbuf = self.inbuf[:self.flash_size], self.inbuf[self.flash_size:]
                self.flash(image)
                self.out += b"OK %d\n" % len(image)
                self.mode = "programmer"
                continue
            if b"\n" not in self.inbuf:
                return
            request, self.inbuf = self.inbuf.split(b"\n", 1)
            if request == b"SIG?":
                self.timers = []  # a programmer spoke: stay in the bootloader
                self.mode = "programmer"
                self.out += b"SIG " + SIGNATURE.encode() + b"\n"
            elif request.startswith(b"FLASH ") and self.mode == "programmer":
                self.flash_size = int(request.split()[1])
                self.mode = "flashing"

    def flash(self, image):
        found = re.search(rb"FwRev: (\w+)", image)
        old_release = self.release()
        self.rev = found.group(1).decode() if found else ""
        if self.rev and self.board() == 2 and self.release() >= 33 > old_release:
            self.recipes = {}  # the new firmware uses a new recipe layout
        self.event("upload", self.rev or "no Pressware")

    # --- firmware -------------------------------------------------------------------------
    def firmware(self, data):
        if not self.rev:
            return  # no Pressware in flash: nothing listens
        for byte in data.decode("latin-1"):
            if self.line is not None:
                if byte == "\n":
                    command, self.line = self.line.strip(), None
                    self.remember(command)
                    self.command(command)
                else:
                    self.line += byte
            elif self.line_protocol():
                if byte == ">":
                    self.line = ">"
            elif byte in "23$CR":
                self.remember(byte)
                self.single(byte)

    def remember(self, command):
        self.recent = (self.recent + [command])[-10:]

    def info(self):
        return "FwRev: %s-END HwInit: -f|Admin: %d-END AdminInit:" % (self.rev, self.admin)

    def identity(self):
        self.send(self.info(), STATUS)

    def debug_log(self):
        self.send("Pressware debug log", "Firmware: " + self.rev, "Boots: %d" % self.boots,
                  "Touch calibration: " + ("set" if self.calibrated else "cleared"),
                  "Access mode: %d" % self.admin, "Recipes stored: %d" % len(self.recipes))
        self.send(*["Command: " + c for c in self.recent])
        self.send("END Dump")

    def clear_calibration(self):
        self.calibrated = False
        self.event("calibration reset")
        self.send(STATUS)

    def single(self, byte):
        if byte == "2":
            self.identity()
        elif byte == "3":
            self.debug_log()
        elif byte == "$":
            self.clear_calibration()
        elif byte == "C":
            self.reset()
        elif byte == "R" and self.rev[1] == "Z":
            self.send(">>>>CmdSTART: R", STATUS)
            for n in range(1, 30):
                self.send(*self.recipe(n), STATUS)
            self.send(">>>>CmdEND: R")

    def recipe(self, n):
        return self.recipes.get(n) or [">rd 9000 %d 0" % n, ">rd 9999 0 0"]

    def command(self, command):
        words = command.split()
        if command == ">??":
            self.identity()
        elif command in (">dd 29", ">EC"):
            self.clear_calibration()
        elif command == ">dd":
            self.debug_log()
        elif command == ">wr":
            self.reset()
        elif command == ">dh":
            self.send("<HistDumpStart>", "seq,time,event,detail", *self.history)
            self.send("<HistDumpEnd>", STATUS)
        elif words[0] == ">pu" and len(words) == 2:
            n = int(words[1])
            self.send(*(self.patterns.get(n) or [">pd 8000 %d 0 0" % n, ">pd 8888 0 0 0"]), STATUS)
        elif words[0] == ">ru" and len(words) == 2:
            self.send(*self.recipe(int(words[1])), STATUS)
        elif command == ">rd 9990 0 0":
            self.later(ERASE_TIME, self.erase_recipes)
        elif words[0] in (">pd", ">rd"):
            self.store(words)
            self.send(STATUS)

    def erase_recipes(self):
        self.recipes = {}
        self.event("delete", "all recipes")
        self.send(STATUS)

    def store(self, words):
        """Uploaded lines, from a start line to its close line, replace that slot."""
        table = self.patterns if words[0] == ">pd" else self.recipes
        code, number = words[1], int(words[2])
        if code in ("8885", "9995"):
            table.pop(number, None)
            self.event("delete", "%s %d" % ("pattern" if table is self.patterns else "recipe", number))
        elif code in ("8000", "9000") and 1 <= number <= self.slots():
            self.upload = (number, [" ".join(words)])
        elif getattr(self, "upload", None):
            self.upload[1].append(" ".join(words))
            if code in ("8888", "9999"):
                number, lines = self.upload
                table[number] = lines if len(lines) > 2 else table.pop(number, None)
                self.upload = None
                self.event("upload", "%s %d" % ("pattern" if table is self.patterns else "recipe", number))

    # --- main loop ------------------------------------------------------------------------
    def run(self, device):
        self.master, slave = pty.openpty()
        tty.setraw(slave)
        slave_name = os.ttyname(slave)
        os.close(slave)
        os.set_blocking(self.master, False)
        if os.path.lexists(device):
            os.remove(device)
        os.symlink(slave_name, device)
        print("Board %s (admin %d) on %s -> %s" % (self.rev, self.admin, device, slave_name), flush=True)
        self.timers, self.out = [], b""
        try:
            while True:
                self.step()
        finally:
            os.remove(device)

    def step(self):
        wanted = select.POLLIN | (select.POLLOUT if self.out else 0)
        poller = select.poll()
        poller.register(self.master, wanted)
        wait = min([t for t, _ in self.timers] or [time.monotonic() + 0.2]) - time.monotonic()
        events = poller.poll(max(0, wait) * 1000)
        flags = events[0][1] if events else 0
        if flags & select.POLLHUP:
            if self.connected:
                self.connected, self.timers, self.out = False, [], b""
            time.sleep(0.01)
            return
        if not self.connected:
            self.connected = True
            self.reset()
        if flags & select.POLLIN:
            try:
                data = os.read(self.master, 4096)
            except OSError:
                data = b""
            if self.mode == "firmware":
                self.firmware(data)
            else:
                self.bootloader(data)
        if self.out:
            try:
                self.out = self.out[os.write(self.master, self.out):]
            except (BlockingIOError, OSError):
                pass
        now = time.monotonic()
        for due in [t for t in self.timers if t[0] <= now]:
            self.timers.remove(due)
            due[1]()


def main():
    parser = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    parser.add_argument("--rev", default="4R12", help="running firmware, e.g. 4R12, 2R34, 2R20, 1R15")
    parser.add_argument("--admin", type=int, default=0, choices=(0, 1, 2),
                        help="0 Full Access, 1 Dark Mode, 2 Write Protect")
    parser.add_argument("--fault", help="boot with a fault dump carrying this error code")
    parser.add_argument("--device", default="/dev/ttyUSB0", help="where to link the port")
    args = parser.parse_args()
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))  # so the link is removed
    Board(args).run(args.device)


if __name__ == "__main__":
    main()
