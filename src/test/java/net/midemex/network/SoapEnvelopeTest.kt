/*
 * Writes request envelopes from GenericModel and reads response envelopes with a Simple XML
 * Persister using AnnotationStrategy, with no network involved. Each written request is parsed
 * back with a namespace-aware DOM parser. The checks cover the SOAP namespace, the operation
 * element, the escaped data text and the optional imData element. answer wraps a Body fragment in
 * a full envelope and reads it into GenericResponseEnvelope, so each test supplies only the
 * operation's response element.
 */
package net.midemex.network

import net.midemex.model.GenericModel
import net.midemex.response.generic.GenericResponseEnvelope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.simpleframework.xml.convert.AnnotationStrategy
import org.simpleframework.xml.core.Persister
import org.w3c.dom.Element
import java.io.StringWriter
import javax.xml.parsers.DocumentBuilderFactory

/** The SOAP envelopes as RetrofitGenerator's Simple serializer writes and reads them. */
class SoapEnvelopeTest {

    private val persister = Persister(AnnotationStrategy())

    /**
     * namespaceURI and localName are filled only by a namespace-aware parser; without it they are
     * null.
     */
    private fun parse(xml: String) = DocumentBuilderFactory.newInstance()
        .apply { isNamespaceAware = true }.newDocumentBuilder()
        .parse(xml.byteInputStream()).documentElement

    @Test
    fun requestCarriesTheOperationItsEscapedDataAndImData() {
        val writer = StringWriter()
        // linkedMapOf keeps key order, which the expected data string depends on: cdPessoa first,
        // then dsNome.
        persister.write(GenericModel().salvarImagemBanco(linkedMapOf<String, Any>(
            "cdPessoa" to 7, "dsNome" to "Ana & <Bia>", "imData" to "QUJD")), writer)

        val envelope = parse(writer.toString())
        assertEquals("http://schemas.xmlsoap.org/soap/envelope/", envelope.namespaceURI)
        val body = envelope.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0) as Element
        // The first element under Body is the operation.
        val operation = body.getElementsByTagName("*").item(0) as Element
        assertEquals("SalvarImagemBanco", operation.localName)
        assertEquals("http://tempuri.org/", operation.namespaceURI)
        val data = operation.getElementsByTagNameNS("http://tempuri.org/", "data").item(0).textContent
        // The text of data is itself XML built from the map, with the values escaped inside it.
        // imData is not part of that text but goes into its own element.
        assertEquals("<data><cdPessoa>7</cdPessoa><dsNome>Ana &amp; &lt;Bia&gt;</dsNome></data>", data)
        assertEquals("QUJD", operation.getElementsByTagNameNS("http://tempuri.org/", "imData").item(0).textContent)
    }

    @Test
    fun requestWithoutImageHasNoImData() {
        val model = GenericModel()
        // An image set by one call must not carry over to the next request built by the same
        // GenericModel.
        model.salvarImagemBanco(mapOf<String, Any>("imData" to "QUJD"))
        val writer = StringWriter()
        persister.write(model.login(mapOf<String, Any>("dsLogin" to "a@b.c")), writer)
        assertTrue(writer.toString().contains("<Login xmlns=\"http://tempuri.org/\">"))
        assertTrue(!writer.toString().contains("imData"))
    }

    /**
     * Wraps a Body fragment in a full SOAP envelope with the XML declaration and the soap and xsi
     * namespaces.
     */
    private fun answer(inner: String) = persister.read(GenericResponseEnvelope::class.java,
        "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soap:Body>$inner</soap:Body></soap:Envelope>")

    @Test
    fun singleResultIsRead() {
        val body = answer("<LoginResponse xmlns=\"http://tempuri.org/\"><LoginResult>" +
            "<Status>1</Status><Msg>ok</Msg><Id>42</Id></LoginResult></LoginResponse>").body
        assertEquals("1", body.loginResponse.loginResult.status)
        assertEquals("42", body.loginResponse.loginResult.id)
        // Response fields of other operations stay null when the body holds only LoginResponse.
        assertNull(body.registerResponseModel)
    }

    @Test
    fun listResultIsRead() {
        val result = answer("<GetFormaPagamentoResponse xmlns=\"http://tempuri.org/\"><GetFormaPagamentoResult>" +
            "<PaymentMethod><CdFormaPagamento>1</CdFormaPagamento><DsFormaPagamento>Dinheiro</DsFormaPagamento></PaymentMethod>" +
            "<PaymentMethod><CdFormaPagamento>9</CdFormaPagamento><DsFormaPagamento>Cartao</DsFormaPagamento></PaymentMethod>" +
            "</GetFormaPagamentoResult></GetFormaPagamentoResponse>").body.paymentResponse.paymentsResult
        // Repeated PaymentMethod elements become a list in document order, and CdFormaPagamento is
        // read as a number.
        assertEquals(listOf(1, 9), result.map { it.cdFormaPagamento })
        assertEquals("Cartao", result[1].dsFormaPagamento)
    }

    @Test
    fun answerWithoutResultLeavesItNull() {
        val response = answer("<LoginResponse xmlns=\"http://tempuri.org/\" />").body.loginResponse
        // An empty response element gives a non-null response object whose result is null.
        assertNull(response.loginResult)
        assertNotNull(answer("<RegistraAcessoResponse xmlns=\"http://tempuri.org/\" />").body.registerAccessResponse)
    }
}
