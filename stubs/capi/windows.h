/*
 * Stand-in do <windows.h> do Windows SDK, para compilar src/main/native/MSJCE.c
 * fora do Windows contra stubs/capi/capi.c: só os tipos que MSJCE.c usa.
 */

#ifndef MSCAPI_STUB_WINDOWS_H
#define MSCAPI_STUB_WINDOWS_H

typedef unsigned char BYTE;
typedef unsigned int DWORD;
typedef int BOOL;
typedef unsigned long ULONG_PTR;

#define TRUE 1
#define FALSE 0

#endif
