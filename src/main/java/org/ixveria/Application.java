package org.ixveria;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class Application {

    /**
     * Starts Spring Boot, which scans org.ixveria and its subpackages for beans.
     */
    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }
}
