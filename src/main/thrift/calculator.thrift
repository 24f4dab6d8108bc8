namespace java io.zennenex.testing.thrift.generated

service Calculator {
  void ping(),
  i32 add(1:i32 n1, 2:i32 n2)
}
