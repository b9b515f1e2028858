/*
 * Stand-in do <wincrypt.h> da Microsoft CryptoAPI, implementado por
 * stubs/capi/capi.c: só os tipos, constantes e funções que
 * src/main/native/MSJCE.c usa; as estruturas têm só os campos que ele lê.
 */

#ifndef MSCAPI_STUB_WINCRYPT_H
#define MSCAPI_STUB_WINCRYPT_H

#include "windows.h"

#define X509_ASN_ENCODING 0x00000001
#define PKCS_7_ASN_ENCODING 0x00010000
#define CERT_X500_NAME_STR 3
#define CERT_FIND_EXISTING 0x000D0000
#define CALG_MD5 0x00008003
#define CALG_SHA1 0x00008004

typedef unsigned int ALG_ID;
typedef ULONG_PTR HCRYPTPROV;
typedef ULONG_PTR HCRYPTHASH;
typedef void *HCERTSTORE;

typedef struct {
    DWORD cbData;
    BYTE *pbData;
} CRYPT_INTEGER_BLOB, CERT_NAME_BLOB;

typedef struct {
    CRYPT_INTEGER_BLOB SerialNumber;
    CERT_NAME_BLOB Issuer;
} CERT_INFO;

typedef struct {
    BYTE *pbCertEncoded;
    DWORD cbCertEncoded;
    CERT_INFO *pCertInfo;
} CERT_CONTEXT;
typedef const CERT_CONTEXT *PCCERT_CONTEXT;

typedef struct {
    DWORD cbSize;
} CERT_CHAIN_PARA;

typedef struct {
    PCCERT_CONTEXT pCertContext;
} CERT_CHAIN_ELEMENT, *PCERT_CHAIN_ELEMENT;

typedef struct {
    DWORD cElement;
    PCERT_CHAIN_ELEMENT *rgpElement;
} CERT_SIMPLE_CHAIN, *PCERT_SIMPLE_CHAIN;

typedef struct {
    PCERT_SIMPLE_CHAIN *rgpChain;
} CERT_CHAIN_CONTEXT;
typedef const CERT_CHAIN_CONTEXT *PCCERT_CHAIN_CONTEXT;

HCERTSTORE CertOpenSystemStoreA(ULONG_PTR hProv, const char *nome);
BOOL CertCloseStore(HCERTSTORE store, DWORD flags);
PCCERT_CONTEXT CertEnumCertificatesInStore(HCERTSTORE store, PCCERT_CONTEXT anterior);
PCCERT_CONTEXT CertFindCertificateInStore(HCERTSTORE store, DWORD codificacao, DWORD flags,
        DWORD tipoBusca, const void *procurado, PCCERT_CONTEXT anterior);
PCCERT_CONTEXT CertCreateCertificateContext(DWORD codificacao, const BYTE *dados, DWORD tamanho);
BOOL CertFreeCertificateContext(PCCERT_CONTEXT contexto);
DWORD CertNameToStrA(DWORD codificacao, CERT_NAME_BLOB *nome, DWORD formato, char *destino, DWORD tamanho);
BOOL CertGetCertificateChain(void *motor, PCCERT_CONTEXT contexto, void *momento, HCERTSTORE adicional,
        CERT_CHAIN_PARA *para, DWORD flags, void *reservado, PCCERT_CHAIN_CONTEXT *cadeia);
void CertFreeCertificateChain(PCCERT_CHAIN_CONTEXT cadeia);
BOOL CryptAcquireCertificatePrivateKey(PCCERT_CONTEXT contexto, DWORD flags, void *parametros,
        HCRYPTPROV *provedor, DWORD *tipoChave, BOOL *liberaProvedor);
BOOL CryptReleaseContext(HCRYPTPROV provedor, DWORD flags);
BOOL CryptCreateHash(HCRYPTPROV provedor, ALG_ID algoritmo, ULONG_PTR chave, DWORD flags, HCRYPTHASH *hash);
BOOL CryptHashData(HCRYPTHASH hash, const BYTE *dados, DWORD tamanho, DWORD flags);
BOOL CryptSignHashA(HCRYPTHASH hash, DWORD tipoChave, const char *descricao, DWORD flags,
        BYTE *assinatura, DWORD *tamanho);
BOOL CryptDestroyHash(HCRYPTHASH hash);

#endif
