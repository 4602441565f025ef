#!/usr/bin/env python3
"""Device stand-in for the STX driver: a plain replacement for an STX incubator and its barcode
reader, for machines that have neither. It is not the device. Each of the two serial ports is a
pseudo-terminal whose slave is linked under the given name; the driver opens those names through
gnu.io (with stubs/ptyparity.c preloaded, see the README).

It answers what the driver sends, as the driver's code expects:
  incubator (lines ended by CR):  CR -> CC, CQ -> CF, ST n / RS n -> OK (set / reset flag n),
                                  RD n -> 0 or 1, WR DMn v -> OK, RD DMn -> v
  barcode reader:                 LON, LOFF -> the barcode in front of it, else ERROR; empty -> OK
Moves finish at once. Plates stand at cassette/level positions, on the transfer station and on
the shovel; the load, unload, pick, place, get and set commands move them.

Usage: stx_standin.py DATAFILE INCUBATOR_PORT READER_PORT

DATAFILE holds the starting values, one per line ('#' starts a comment):
  DMn value                   a data word, e.g. DM109 (serial number), DM982-985 (climate)
  n value                     a flag, e.g. 1811 (door), 1814 (error)
  PLATE cassette level code   a plate at a cassette/level position
  PLATE TRANSFER code         a plate on the transfer station
  PLATE SHOVEL code           a plate on the shovel
"""
import os
import select
import signal
import sys
import tty

TRANSFER = "TRANSFER"
SHOVEL = "SHOVEL"


class Incubator:

    def __init__(self, datafile):
        self.flags = {}
        self.words = {}
        self.plates = {}
        self.front = None  # where the barcode reader looks: TRANSFER or None (the DM0/DM5 position)
        with open(datafile) as f:
            for line in f:
                item = line.split("#")[0].split()
                if not item:
                    continue
                if item[0] == "PLATE":
                    where = item[1] if item[1] in (TRANSFER, SHOVEL) else (int(item[1]), int(item[2]))
                    self.plates[where] = item[-1]
                elif item[0].startswith("DM"):
                    self.words[int(item[0][2:])] = item[1]
                else:
                    self.flags[int(item[0])] = int(item[1])

    def position(self):
        return (int(self.words.get(0, "0")), int(self.words.get(5, "0")))

    def move(self, source, target):
        if source in self.plates and target not in self.plates:
            self.plates[target] = self.plates.pop(source)

    def flag(self, n):
        if n == 1808:
            return self.position() in self.plates
        if n == 1812:
            return SHOVEL in self.plates
        if n == 1813:
            return TRANSFER in self.plates
        return self.flags.get(n, 0) == 1

    def set_flag(self, n, value):
        self.flags[n] = value
        if not value:
            if n == 1912:
                self.flags.update({100: 0, 101: 1})
            return
        if n == 1801:  # initialize: init flags and ready
            self.flags.update({6500: 1, 6501: 1, 6502: 1, 6503: 1, 6505: 1, 1915: 1})
        elif n == 1900:  # clear the error
            self.flags[1814] = 0
            self.words[200] = "0"
        elif n == 1912:  # swap the transfer station
            self.flags.update({100: 1, 101: 0})
        elif n == 1904:
            self.move(TRANSFER, self.position())
        elif n == 1905:
            self.move(self.position(), TRANSFER)
        elif n == 1908:
            self.move(self.position(), SHOVEL)
        elif n == 1909:
            self.move(SHOVEL, self.position())
        elif n == 1906:
            self.move(SHOVEL, TRANSFER)
        elif n == 1907:
            if self.flags.get(1613) == 1:  # reading at the transfer station: go there only
                self.front = TRANSFER
            else:
                self.move(TRANSFER, SHOVEL)

    def answer(self, line):
        cmd = line.split()
        if line == "CR":
            return "CC"
        if line == "CQ":
            return "CF"
        if len(cmd) == 3 and cmd[0] == "WR" and cmd[1].startswith("DM"):
            self.words[int(cmd[1][2:])] = cmd[2]
            self.front = None
            return "OK"
        if len(cmd) == 2 and cmd[0] == "RD" and cmd[1].startswith("DM"):
            return self.words.get(int(cmd[1][2:]), "0")
        if len(cmd) == 2 and cmd[1].isdigit() and cmd[0] in ("ST", "RS", "RD"):
            n = int(cmd[1])
            if cmd[0] == "RD":
                return "1" if self.flag(n) else "0"
            self.set_flag(n, 1 if cmd[0] == "ST" else 0)
            return "OK"
        return "E1"

    def read_barcode(self, line):
        if line in ("LON", "LOFF"):
            return self.plates.get(self.front or self.position(), "ERROR")
        return "OK" if line == "" else "ERROR"


def open_port(name):
    """A pseudo-terminal in raw mode, echo off, its slave linked as name."""
    master, slave = os.openpty()
    tty.setraw(slave)
    os.makedirs(os.path.dirname(os.path.abspath(name)), exist_ok=True)
    if os.path.lexists(name):
        os.remove(name)
    os.symlink(os.ttyname(slave), name)
    return master, slave


def main():
    if len(sys.argv) != 4:
        sys.exit(__doc__)
    device = Incubator(sys.argv[1])
    names = sys.argv[2:]
    ports = [open_port(name) for name in names]
    answers = {ports[0][0]: device.answer, ports[1][0]: device.read_barcode}
    pending = {fd: b"" for fd in answers}

    def end(*_):
        for name in names:
            if os.path.lexists(name):
                os.remove(name)
        sys.exit(0)
    signal.signal(signal.SIGTERM, end)
    signal.signal(signal.SIGINT, end)

    while True:
        for fd in select.select(list(answers), [], [])[0]:
            pending[fd] += os.read(fd, 1024)
            while b"\r" in pending[fd]:
                line, pending[fd] = pending[fd].split(b"\r", 1)
                reply = answers[fd](line.decode("ascii", "replace").strip())
                os.write(fd, reply.encode("ascii") + b"\r")


if __name__ == "__main__":
    main()
