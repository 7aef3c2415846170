package net.midemex.model;

import org.simpleframework.xml.Root;

@Root(strict = false)
public class LoginAppModel {
}
