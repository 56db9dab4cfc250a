package com.lanvebex.i3dx.appsmodel.repository;

import com.lanvebex.registry.client.RegistryClientException;
import com.lanvebex.registry.client.ServiceDTO;

import java.util.stream.Stream;

/**
 * This is Facade/wrapper   around {@link com.lanvebex.registry.client.RegistryClient}
 *
 */
public interface IRegistryClient {
   /**
    * calls Registry Web Service and return stream of service
    * @param platformId platform id which is services requested
    * @return stream os service, so one can apply filter or sort
    * @throws RegistryClientException
    */
   Stream<ServiceDTO> getServices(String platformId) throws RegistryClientException;

}
