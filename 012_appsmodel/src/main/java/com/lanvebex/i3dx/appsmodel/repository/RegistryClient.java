/*
 * Adapts the library registry client to IRegistryClient, points it at the given URL and exposes
 * one platform's services as a stream.
 */
package com.lanvebex.i3dx.appsmodel.repository;

import com.lanvebex.registry.client.RegistryClientException;
import com.lanvebex.registry.client.ServiceDTO;

import java.util.stream.Stream;

public class RegistryClient implements IRegistryClient{

   private com.lanvebex.registry.client.RegistryClient registryClient;

   public RegistryClient(String url) {
      registryClient = com.lanvebex.registry.client.RegistryClient.getInstance();
      registryClient.setUrl(url);
   }

   @Override
   public Stream<ServiceDTO> getServices(String platformId) throws RegistryClientException {
      // Only the first platform in the response is used; a response with none gives an empty
      // stream.
      return registryClient.getServicesByPlatformNoAuth(platformId).getPlatforms().stream()
            .findFirst()
            .map(platformDTO -> platformDTO.getServices().stream())
            .orElse(Stream.empty());
   }

}
