/*
 * Declares a JAX-WS service endpoint interface with one RPC-style SOAP operation. The operation
 * takes a firstName part and returns a greeting part, both in the HelloService WSDL namespace.
 */
package com.examples.wsdl.helloservice_wsdl;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

@WebService(targetNamespace = "http://www.examples.com/wsdl/HelloService.wsdl", name = "Hello_PortType")
@SOAPBinding(style = SOAPBinding.Style.RPC)
public interface HelloPortType {

    @WebMethod(action = "sayHello")
    @WebResult(name = "greeting", targetNamespace = "http://www.examples.com/wsdl/HelloService.wsdl", partName = "greeting")
    public String sayHello(

        @WebParam(partName = "firstName", name = "firstName")
        String firstName
    );
}
