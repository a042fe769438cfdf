/* Stand-in for the reader's native library libTagReader.so (shared state of its parts). */
#ifndef TAGREADER_H
#define TAGREADER_H
#include <stdint.h>

/* 1 while the reader is plugged in (stub_set_link), 1 while a port or USB link to it is open */
extern int tr_link;
extern int tr_open;

#endif
