/*
 * MSJCE: implementação nativa de mscapi.jce.capi.MicrosoftCryptoApi sobre a
 * Microsoft CryptoAPI.
 */

#include <stdlib.h>
#include <string.h>
#include <windows.h>
#include <wincrypt.h>
#include <jni.h>

#define CODIFICACAO (X509_ASN_ENCODING | PKCS_7_ASN_ENCODING)

/* Contexto CAPI do certificado codificado em DER. */
static PCCERT_CONTEXT criaContexto(JNIEnv *env, jbyteArray certificado) {
    jsize tamanho = (*env)->GetArrayLength(env, certificado);
    jbyte *bytes = (*env)->GetByteArrayElements(env, certificado, NULL);
    PCCERT_CONTEXT contexto = CertCreateCertificateContext(CODIFICACAO, (const BYTE *) bytes, tamanho);
    (*env)->ReleaseByteArrayElements(env, certificado, bytes, JNI_ABORT);
    return contexto;
}

static jbyteArray criaArray(JNIEnv *env, const BYTE *dados, DWORD tamanho) {
    jbyteArray array = (*env)->NewByteArray(env, tamanho);
    (*env)->SetByteArrayRegion(env, array, 0, tamanho, (const jbyte *) dados);
    return array;
}

static void invertePosicoes(BYTE *dados, DWORD tamanho) {
    DWORD i;
    BYTE cp;
    for (i = 0; i < tamanho / 2; i++) {
        cp = dados[i];
        dados[i] = dados[tamanho - i - 1];
        dados[tamanho - i - 1] = cp;
    }
}

JNIEXPORT jobjectArray JNICALL Java_mscapi_jce_capi_MicrosoftCryptoApi_getCertificatesInSystemStore(
        JNIEnv *env, jobject obj, jstring nomeStore) {
    const char *nome = (*env)->GetStringUTFChars(env, nomeStore, NULL);
    HCERTSTORE store = CertOpenSystemStoreA(0, nome);
    PCCERT_CONTEXT contexto = NULL;
    jobjectArray certificados;
    jbyteArray certificado;
    jsize quantidade = 0, i = 0;

    (*env)->ReleaseStringUTFChars(env, nomeStore, nome);
    if (store == NULL) {
        return NULL;
    }
    while ((contexto = CertEnumCertificatesInStore(store, contexto)) != NULL) {
        quantidade++;
    }
    certificados = (*env)->NewObjectArray(env, quantidade, (*env)->FindClass(env, "[B"), NULL);
    while ((contexto = CertEnumCertificatesInStore(store, contexto)) != NULL) {
        if (i < quantidade) {
            certificado = criaArray(env, contexto->pbCertEncoded, contexto->cbCertEncoded);
            (*env)->SetObjectArrayElement(env, certificados, i++, certificado);
            (*env)->DeleteLocalRef(env, certificado);
        }
    }
    CertCloseStore(store, 0);
    return certificados;
}

JNIEXPORT jbyteArray JNICALL Java_mscapi_jce_capi_MicrosoftCryptoApi_getSerialNumber(
        JNIEnv *env, jobject obj, jbyteArray certificado) {
    PCCERT_CONTEXT contexto = criaContexto(env, certificado);
    jbyteArray serial;

    if (contexto == NULL) {
        return NULL;
    }
    serial = criaArray(env, contexto->pCertInfo->SerialNumber.pbData, contexto->pCertInfo->SerialNumber.cbData);
    CertFreeCertificateContext(contexto);
    return serial;
}

JNIEXPORT jobject JNICALL Java_mscapi_jce_capi_MicrosoftCryptoApi_getSerialNumberBigInteger(
        JNIEnv *env, jobject obj, jbyteArray certificado) {
    jbyteArray serial = Java_mscapi_jce_capi_MicrosoftCryptoApi_getSerialNumber(env, obj, certificado);
    jclass classe = (*env)->FindClass(env, "java/math/BigInteger");
    jbyte *bytes;

    if (serial == NULL) {
        return NULL;
    }
    bytes = (*env)->GetByteArrayElements(env, serial, NULL);
    invertePosicoes((BYTE *) bytes, (*env)->GetArrayLength(env, serial));
    (*env)->ReleaseByteArrayElements(env, serial, bytes, 0);
    return (*env)->NewObject(env, classe, (*env)->GetMethodID(env, classe, "<init>", "([B)V"), serial);
}

JNIEXPORT jobjectArray JNICALL Java_mscapi_jce_capi_MicrosoftCryptoApi_getCertificateChain(
        JNIEnv *env, jobject obj, jbyteArray certificado) {
    PCCERT_CONTEXT contexto = criaContexto(env, certificado);
    PCCERT_CHAIN_CONTEXT cadeia = NULL;
    PCERT_SIMPLE_CHAIN simples;
    PCCERT_CONTEXT elemento;
    CERT_CHAIN_PARA para;
    jobjectArray certificados = NULL;
    jbyteArray codificado;
    DWORD i;

    if (contexto == NULL) {
        return NULL;
    }
    memset(&para, 0, sizeof(para));
    para.cbSize = sizeof(para);
    if (CertGetCertificateChain(NULL, contexto, NULL, NULL, &para, 0, NULL, &cadeia)) {
        simples = cadeia->rgpChain[0];
        certificados = (*env)->NewObjectArray(env, simples->cElement, (*env)->FindClass(env, "[B"), NULL);
        /* A CAPI começa pelo próprio certificado; devolve a partir da raiz. */
        for (i = 0; i < simples->cElement; i++) {
            elemento = simples->rgpElement[simples->cElement - i - 1]->pCertContext;
            codificado = criaArray(env, elemento->pbCertEncoded, elemento->cbCertEncoded);
            (*env)->SetObjectArrayElement(env, certificados, i, codificado);
            (*env)->DeleteLocalRef(env, codificado);
        }
        CertFreeCertificateChain(cadeia);
    }
    CertFreeCertificateContext(contexto);
    return certificados;
}

JNIEXPORT jstring JNICALL Java_mscapi_jce_capi_MicrosoftCryptoApi_getIssuerDnString(
        JNIEnv *env, jobject obj, jbyteArray certificado) {
    PCCERT_CONTEXT contexto = criaContexto(env, certificado);
    jclass classe = (*env)->FindClass(env, "java/lang/String");
    jobject emissor;
    jbyteArray bytes;
    char *nome;
    DWORD tamanho;

    if (contexto == NULL) {
        return NULL;
    }
    tamanho = CertNameToStrA(X509_ASN_ENCODING, &contexto->pCertInfo->Issuer, CERT_X500_NAME_STR, NULL, 0);
    nome = malloc(tamanho);
    CertNameToStrA(X509_ASN_ENCODING, &contexto->pCertInfo->Issuer, CERT_X500_NAME_STR, nome, tamanho);
    CertFreeCertificateContext(contexto);
    /* new String(byte[]): o charset da plataforma preserva os acentos. */
    bytes = criaArray(env, (const BYTE *) nome, tamanho - 1);
    free(nome);
    emissor = (*env)->NewObject(env, classe, (*env)->GetMethodID(env, classe, "<init>", "([B)V"), bytes);
    return (jstring) emissor;
}

JNIEXPORT jbyteArray JNICALL Java_mscapi_jce_capi_MicrosoftCryptoApi_signMessage(
        JNIEnv *env, jobject obj, jstring tipoHash, jbyteArray mensagem, jbyteArray certificado) {
    const char *hash = (*env)->GetStringUTFChars(env, tipoHash, NULL);
    ALG_ID algoritmo = (strcmp(hash, "MD5") == 0) ? CALG_MD5 : CALG_SHA1;
    HCERTSTORE store = CertOpenSystemStoreA(0, "My");
    PCCERT_CONTEXT contexto = criaContexto(env, certificado);
    PCCERT_CONTEXT encontrado = NULL;
    HCRYPTPROV provedor = 0;
    HCRYPTHASH hHash = 0;
    DWORD tipoChave = 0, tamanho = 0;
    BOOL liberaProvedor = FALSE;
    BYTE *assinatura = NULL;
    jbyteArray resposta = NULL;
    jbyte *dados;

    (*env)->ReleaseStringUTFChars(env, tipoHash, hash);
    if (store == NULL || contexto == NULL) {
        goto fim;
    }
    /* O certificado do repositório "My" é o que conhece a chave privada. */
    encontrado = CertFindCertificateInStore(store, CODIFICACAO, 0, CERT_FIND_EXISTING, contexto, NULL);
    if (encontrado == NULL
            || !CryptAcquireCertificatePrivateKey(encontrado, 0, NULL, &provedor, &tipoChave, &liberaProvedor)
            || !CryptCreateHash(provedor, algoritmo, 0, 0, &hHash)) {
        goto fim;
    }
    dados = (*env)->GetByteArrayElements(env, mensagem, NULL);
    if (CryptHashData(hHash, (const BYTE *) dados, (*env)->GetArrayLength(env, mensagem), 0)
            && CryptSignHashA(hHash, tipoChave, NULL, 0, NULL, &tamanho)) {
        assinatura = malloc(tamanho);
        if (CryptSignHashA(hHash, tipoChave, NULL, 0, assinatura, &tamanho)) {
            /* A CAPI devolve little-endian; Java espera big-endian. */
            invertePosicoes(assinatura, tamanho);
            resposta = criaArray(env, assinatura, tamanho);
        }
        free(assinatura);
    }
    (*env)->ReleaseByteArrayElements(env, mensagem, dados, JNI_ABORT);

fim:
    if (hHash != 0) {
        CryptDestroyHash(hHash);
    }
    if (liberaProvedor) {
        CryptReleaseContext(provedor, 0);
    }
    if (encontrado != NULL) {
        CertFreeCertificateContext(encontrado);
    }
    if (contexto != NULL) {
        CertFreeCertificateContext(contexto);
    }
    if (store != NULL) {
        CertCloseStore(store, 0);
    }
    return resposta;
}
