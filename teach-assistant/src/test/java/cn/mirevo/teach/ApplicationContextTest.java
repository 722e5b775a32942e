package cn.mirevo.teach;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.stereotype.Service;

class ApplicationContextTest extends TeachTestBase {

    @Autowired
    private ApplicationContext context;

    @Test
    void everyServiceIsWired() throws Exception {
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Service.class));
        int services = 0;
        for (String pkg : new String[] {"cn.mirevo", "com.kuaike"}) {
            for (BeanDefinition definition : scanner.findCandidateComponents(pkg)) {
                Class<?> type = Class.forName(definition.getBeanClassName());
                Class<?>[] contracts = type.getInterfaces().length > 0 ? type.getInterfaces() : new Class<?>[] {type};
                for (Class<?> contract : contracts) {
                    assertThat(context.getBeansOfType(contract)).as(contract.getName()).isNotEmpty();
                }
                services++;
            }
        }
        assertThat(services).isGreaterThan(40);
    }
}
