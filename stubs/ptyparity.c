/*
 * Part of the device stand-in (stubs/), not of the driver: an LD_PRELOAD library for the driver's
 * JVM when its serial ports are the stand-in's pseudo-terminals.
 *
 * Linux pseudo-terminals keep only 8 data bits and no parity, so setting the framing of the STX
 * ports (8E1 for the incubator, 7E1 for the barcode reader) fails on them. For pseudo-terminals
 * this passes CS8 with no parity on to the kernel and reports back, per descriptor, the data bits,
 * parity and stop bits last set. Other terminals are left alone.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <sys/stat.h>
#include <sys/sysmacros.h>
#include <termios.h>

#define MAXFD 4096
#define FRAME (CSIZE | PARENB | PARODD | CSTOPB)

static tcflag_t framing[MAXFD];
static char isset[MAXFD];

/* Unix98 pseudo-terminal slaves have the majors 136 to 143. */
static int is_pty(int fd)
{
	struct stat st;
	return fd >= 0 && fd < MAXFD && fstat(fd, &st) == 0 && S_ISCHR(st.st_mode)
		&& major(st.st_rdev) >= 136 && major(st.st_rdev) <= 143;
}

int tcsetattr(int fd, int action, const struct termios *t)
{
	static int (*real)(int, int, const struct termios *);
	struct termios passed = *t;
	int pty = is_pty(fd);
	int res;

	if (!real)
		real = dlsym(RTLD_NEXT, "tcsetattr");
	if (pty)
		passed.c_cflag = (passed.c_cflag & ~FRAME) | CS8;
	res = real(fd, action, &passed);
	if (res == 0 && pty) {
		framing[fd] = t->c_cflag & FRAME;
		isset[fd] = 1;
	}
	return res;
}

int tcgetattr(int fd, struct termios *t)
{
	static int (*real)(int, struct termios *);
	int res;

	if (!real)
		real = dlsym(RTLD_NEXT, "tcgetattr");
	res = real(fd, t);
	if (res == 0 && is_pty(fd) && isset[fd])
		t->c_cflag = (t->c_cflag & ~FRAME) | framing[fd];
	return res;
}
