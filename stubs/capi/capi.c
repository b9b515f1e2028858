/*
 * Stand-in da Microsoft CryptoAPI (crypt32 e advapi32) para construir e testar
 * src/main/native/MSJCE.c fora do Windows: só as funções que MSJCE.c chama,
 * sobre o libcrypto do OpenSSL.
 *
 * Os repositórios do sistema são pastas: $MSCAPI_STORES/<nome>/ ("My", "CA",
 * "Root") guarda um certificado DER por arquivo *.cer; uma pasta que não existe
 * é um repositório vazio. A chave privada de um certificado, quando houver, é o
 * arquivo .key (PKCS#8 DER) de mesmo nome ao lado do .cer.
 */

#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <openssl/buffer.h>
#include <openssl/evp.h>
#include <openssl/rsa.h>
#include <openssl/x509v3.h>
#include "wincrypt.h"

#define MAXIMO_CADEIA 16

/* A parte que MSJCE.c lê vem primeiro; o resto é do stand-in. */
typedef struct {
    CERT_CONTEXT publico;
    CERT_INFO info;
    X509 *x509;
    char *arquivoChave;
    int indice; /* posição no repositório; -1 quando criado fora de um */
} Contexto;

typedef struct {
    int quantidade;
    Contexto **certificados;
} Repositorio;

typedef struct {
    CERT_CHAIN_CONTEXT publico;
    PCERT_SIMPLE_CHAIN simples;
    CERT_SIMPLE_CHAIN cadeia;
    PCERT_CHAIN_ELEMENT ponteiros[MAXIMO_CADEIA];
    CERT_CHAIN_ELEMENT elementos[MAXIMO_CADEIA];
    HCERTSTORE repositorios[3];
} Cadeia;

typedef struct {
    EVP_MD_CTX *md;
    EVP_PKEY *chave;
} Hash;

static void liberaContexto(Contexto *c) {
    X509_free(c->x509);
    free(c->publico.pbCertEncoded);
    free(c->info.SerialNumber.pbData);
    OPENSSL_free(c->info.Issuer.pbData);
    free(c->arquivoChave);
    free(c);
}

PCCERT_CONTEXT CertCreateCertificateContext(DWORD codificacao, const BYTE *dados, DWORD tamanho) {
    const unsigned char *p = dados;
    X509 *x509 = d2i_X509(NULL, &p, tamanho);
    unsigned char *der = NULL;
    long comprimento;
    int tag, classe, n;
    Contexto *c;

    if (x509 == NULL) {
        return NULL;
    }
    c = calloc(1, sizeof(Contexto));
    c->x509 = x509;
    c->indice = -1;
    c->publico.cbCertEncoded = p - dados;
    c->publico.pbCertEncoded = malloc(c->publico.cbCertEncoded);
    memcpy(c->publico.pbCertEncoded, dados, c->publico.cbCertEncoded);
    c->publico.pCertInfo = &c->info;

    /* Número de série: o conteúdo do INTEGER, little-endian como na CAPI. */
    n = i2d_ASN1_INTEGER(X509_get0_serialNumber(x509), &der);
    p = der;
    ASN1_get_object(&p, &comprimento, &tag, &classe, n);
    c->info.SerialNumber.cbData = comprimento;
    c->info.SerialNumber.pbData = malloc(comprimento);
    BUF_reverse(c->info.SerialNumber.pbData, p, comprimento);
    OPENSSL_free(der);

    der = NULL;
    c->info.Issuer.cbData = i2d_X509_NAME(X509_get_issuer_name(x509), &der);
    c->info.Issuer.pbData = der;
    return &c->publico;
}

BOOL CertFreeCertificateContext(PCCERT_CONTEXT contexto) {
    Contexto *c = (Contexto *) contexto;
    /* Os contextos de um repositório são liberados com ele. */
    if (c != NULL && c->indice < 0) {
        liberaContexto(c);
    }
    return TRUE;
}

static Contexto *leCertificado(const char *arquivo) {
    BYTE dados[65536];
    FILE *f = fopen(arquivo, "rb");
    size_t tamanho;

    if (f == NULL) {
        return NULL;
    }
    tamanho = fread(dados, 1, sizeof(dados), f);
    fclose(f);
    return (Contexto *) CertCreateCertificateContext(X509_ASN_ENCODING, dados, tamanho);
}

HCERTSTORE CertOpenSystemStoreA(ULONG_PTR hProv, const char *nome) {
    const char *raiz = getenv("MSCAPI_STORES");
    char pasta[4096], arquivo[4096];
    struct dirent *entrada;
    Repositorio *r;
    Contexto *c;
    size_t n;
    DIR *dir;

    if (raiz == NULL) {
        return NULL;
    }
    r = calloc(1, sizeof(Repositorio));
    snprintf(pasta, sizeof(pasta), "%s/%s", raiz, nome);
    dir = opendir(pasta);
    if (dir == NULL) {
        return r;
    }
    while ((entrada = readdir(dir)) != NULL) {
        n = strlen(entrada->d_name);
        if (n < 4 || strcmp(entrada->d_name + n - 4, ".cer") != 0) {
            continue;
        }
        snprintf(arquivo, sizeof(arquivo), "%s/%s", pasta, entrada->d_name);
        if ((c = leCertificado(arquivo)) == NULL) {
            continue;
        }
        strcpy(arquivo + strlen(arquivo) - 4, ".key");
        if (access(arquivo, R_OK) == 0) {
            c->arquivoChave = strdup(arquivo);
        }
        c->indice = r->quantidade;
        r->certificados = realloc(r->certificados, (r->quantidade + 1) * sizeof(Contexto *));
        r->certificados[r->quantidade++] = c;
    }
    closedir(dir);
    return r;
}

BOOL CertCloseStore(HCERTSTORE store, DWORD flags) {
    Repositorio *r = store;
    int i;

    for (i = 0; i < r->quantidade; i++) {
        liberaContexto(r->certificados[i]);
    }
    free(r->certificados);
    free(r);
    return TRUE;
}

PCCERT_CONTEXT CertEnumCertificatesInStore(HCERTSTORE store, PCCERT_CONTEXT anterior) {
    Repositorio *r = store;
    int proximo = (anterior == NULL) ? 0 : ((const Contexto *) anterior)->indice + 1;

    return (proximo < r->quantidade) ? &r->certificados[proximo]->publico : NULL;
}

/* Só CERT_FIND_EXISTING: o certificado de mesma codificação. */
PCCERT_CONTEXT CertFindCertificateInStore(HCERTSTORE store, DWORD codificacao, DWORD flags,
        DWORD tipoBusca, const void *procurado, PCCERT_CONTEXT anterior) {
    PCCERT_CONTEXT existente = procurado;
    PCCERT_CONTEXT c = anterior;

    while ((c = CertEnumCertificatesInStore(store, c)) != NULL) {
        if (c->cbCertEncoded == existente->cbCertEncoded
                && memcmp(c->pbCertEncoded, existente->pbCertEncoded, c->cbCertEncoded) == 0) {
            return c;
        }
    }
    return NULL;
}

/* Os RDNs na ordem em que o nome os codifica, CHAVE=valor, separados por ", ". */
DWORD CertNameToStrA(DWORD codificacao, CERT_NAME_BLOB *nome, DWORD formato, char *destino, DWORD tamanho) {
    const unsigned char *p = nome->pbData;
    X509_NAME *x509Nome = d2i_X509_NAME(NULL, &p, nome->cbData);
    BIO *texto = BIO_new(BIO_s_mem());
    X509_NAME_ENTRY *entrada;
    unsigned char *valor;
    char *dados;
    long comprimento;
    int i;

    for (i = 0; x509Nome != NULL && i < X509_NAME_entry_count(x509Nome); i++) {
        entrada = X509_NAME_get_entry(x509Nome, i);
        valor = NULL;
        ASN1_STRING_to_UTF8(&valor, X509_NAME_ENTRY_get_data(entrada));
        BIO_printf(texto, "%s%s=%s", (i > 0) ? ", " : "",
                OBJ_nid2sn(OBJ_obj2nid(X509_NAME_ENTRY_get_object(entrada))), valor);
        OPENSSL_free(valor);
    }
    X509_NAME_free(x509Nome);
    comprimento = BIO_get_mem_data(texto, &dados);
    if (destino != NULL && tamanho > 0) {
        if (comprimento > (long) tamanho - 1) {
            comprimento = tamanho - 1;
        }
        memcpy(destino, dados, comprimento);
        destino[comprimento] = '\0';
    }
    BIO_free(texto);
    return comprimento + 1;
}

static Contexto *procuraEmissor(HCERTSTORE *repositorios, X509 *x509) {
    Repositorio *r;
    int i, j;

    for (i = 0; i < 3; i++) {
        r = repositorios[i];
        for (j = 0; r != NULL && j < r->quantidade; j++) {
            if (X509_check_issued(r->certificados[j]->x509, x509) == X509_V_OK) {
                return r->certificados[j];
            }
        }
    }
    return NULL;
}

/* Segue os emissores pelos repositórios My, CA e Root até um autoassinado. */
BOOL CertGetCertificateChain(void *motor, PCCERT_CONTEXT contexto, void *momento, HCERTSTORE adicional,
        CERT_CHAIN_PARA *para, DWORD flags, void *reservado, PCCERT_CHAIN_CONTEXT *cadeia) {
    Cadeia *c = calloc(1, sizeof(Cadeia));
    const Contexto *atual = (const Contexto *) contexto;
    DWORD n = 0;

    c->repositorios[0] = CertOpenSystemStoreA(0, "My");
    c->repositorios[1] = CertOpenSystemStoreA(0, "CA");
    c->repositorios[2] = CertOpenSystemStoreA(0, "Root");
    c->publico.rgpChain = &c->simples;
    c->simples = &c->cadeia;
    c->cadeia.rgpElement = c->ponteiros;
    while (atual != NULL && n < MAXIMO_CADEIA) {
        c->elementos[n].pCertContext = &atual->publico;
        c->ponteiros[n] = &c->elementos[n];
        n++;
        if (X509_check_issued(atual->x509, atual->x509) == X509_V_OK) {
            break;
        }
        atual = procuraEmissor(c->repositorios, atual->x509);
    }
    c->cadeia.cElement = n;
    *cadeia = &c->publico;
    return TRUE;
}

void CertFreeCertificateChain(PCCERT_CHAIN_CONTEXT cadeia) {
    Cadeia *c = (Cadeia *) cadeia;
    int i;

    for (i = 0; i < 3; i++) {
        if (c->repositorios[i] != NULL) {
            CertCloseStore(c->repositorios[i], 0);
        }
    }
    free(c);
}

/* Só há chave para um certificado de repositório com o .key ao lado. */
BOOL CryptAcquireCertificatePrivateKey(PCCERT_CONTEXT contexto, DWORD flags, void *parametros,
        HCRYPTPROV *provedor, DWORD *tipoChave, BOOL *liberaProvedor) {
    const Contexto *c = (const Contexto *) contexto;
    EVP_PKEY *chave;
    FILE *f;

    if (c->arquivoChave == NULL || (f = fopen(c->arquivoChave, "rb")) == NULL) {
        return FALSE;
    }
    chave = d2i_PrivateKey_fp(f, NULL);
    fclose(f);
    if (chave == NULL) {
        return FALSE;
    }
    *provedor = (HCRYPTPROV) chave;
    *tipoChave = 1; /* AT_KEYEXCHANGE */
    *liberaProvedor = TRUE;
    return TRUE;
}

BOOL CryptReleaseContext(HCRYPTPROV provedor, DWORD flags) {
    EVP_PKEY_free((EVP_PKEY *) provedor);
    return TRUE;
}

BOOL CryptCreateHash(HCRYPTPROV provedor, ALG_ID algoritmo, ULONG_PTR chave, DWORD flags, HCRYPTHASH *hash) {
    Hash *h = malloc(sizeof(Hash));

    h->chave = (EVP_PKEY *) provedor;
    h->md = EVP_MD_CTX_new();
    EVP_DigestInit_ex(h->md, (algoritmo == CALG_MD5) ? EVP_md5() : EVP_sha1(), NULL);
    *hash = (HCRYPTHASH) h;
    return TRUE;
}

BOOL CryptHashData(HCRYPTHASH hash, const BYTE *dados, DWORD tamanho, DWORD flags) {
    return EVP_DigestUpdate(((Hash *) hash)->md, dados, tamanho) == 1;
}

/* PKCS#1 v1.5; a assinatura sai little-endian, como na CAPI. */
BOOL CryptSignHashA(HCRYPTHASH hash, DWORD tipoChave, const char *descricao, DWORD flags,
        BYTE *assinatura, DWORD *tamanho) {
    Hash *h = (Hash *) hash;
    unsigned char resumo[EVP_MAX_MD_SIZE];
    unsigned int tamanhoResumo;
    size_t n = *tamanho;
    EVP_PKEY_CTX *ctx;
    BOOL ok;

    if (assinatura == NULL) {
        *tamanho = EVP_PKEY_get_size(h->chave);
        return TRUE;
    }
    ctx = EVP_PKEY_CTX_new(h->chave, NULL);
    ok = EVP_DigestFinal_ex(h->md, resumo, &tamanhoResumo) == 1
            && EVP_PKEY_sign_init(ctx) == 1
            && EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING) == 1
            && EVP_PKEY_CTX_set_signature_md(ctx, EVP_MD_CTX_get0_md(h->md)) == 1
            && EVP_PKEY_sign(ctx, assinatura, &n, resumo, tamanhoResumo) == 1;
    EVP_PKEY_CTX_free(ctx);
    if (ok) {
        BUF_reverse(assinatura, NULL, n);
        *tamanho = n;
    }
    return ok;
}

BOOL CryptDestroyHash(HCRYPTHASH hash) {
    Hash *h = (Hash *) hash;

    EVP_MD_CTX_free(h->md);
    free(h);
    return TRUE;
}
